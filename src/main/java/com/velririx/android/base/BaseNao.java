/*
 * Base class whose subclasses build and send signed form requests, with one instance per subclass
 * created by reflection through a Context constructor. Construction starts a background thread
 * that reads the device serial number through a shell, and it also records the screen resolution.
 * getNameValuesForAdvertisement blocks until the serial read has finished, then collects device
 * and app fields. doPost takes a DoParameter, signs its pairs with stripNulls, and posts them as a
 * UTF-8 form through one HttpClient shared by all subclasses. It leaves the raw body and the
 * decoded text in that same DoParameter.
 */
package com.velririx.android.base;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velririx.android.requestservice.signatures.Signatures;
import com.velririx.android.util.DeviceTokenUtil;
import com.velririx.android.util.Logger;
import com.velririx.android.util.StringUtil;
import com.velririx.android.util.SystemUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class BaseNao {
    private static final String TAG = "BaseNao";
    /**
     * Cache keyed by subclass, created lazily inside the synchronized getInstance.
     */
    private static Map<Class<?>, BaseNao> instances;
    /**
     * Static, so one client and one connection pool serve every subclass.
     */
    protected static HttpClient httpClient;
    /**
     * Stays null until the background read ends, then holds the serial or an empty string;
     * getNameValuesForAdvertisement waits on this object while it is null.
     */
    protected String DEVICESNO;
    protected Context mContext;
    /**
     * Holds the longer side first, as in "1920*1080", and stays null if the reflective lookup in
     * the constructor fails.
     */
    protected String RESOLUTION;

    /**
     * 单例
     * 
     * @param tClass
     * @param context
     * @return
     */
    @SuppressWarnings("unchecked")
    public synchronized static <T extends BaseNao> T getInstance(Class<T> tClass, Context context) {
        T t = null;

        try {
            if (instances == null) {
                instances = new HashMap<Class<?>, BaseNao>();
            }

            // The unchecked cast holds because each entry is stored under its own class object.
            t = (T) instances.get(tClass);

            if (t == null) {

                // Each subclass must declare a constructor taking exactly a Context; setAccessible
                // lets that constructor be non-public.
                Constructor<T> constructor = tClass.getDeclaredConstructor(Context.class);
                constructor.setAccessible(true);
                t = constructor.newInstance(context);
                instances.put(tClass, t);
            }
        } catch (Exception e) {
            // Any reflection failure returns null and caches nothing, so a later call tries again.
            e.printStackTrace();
            t = null;
        }

        return t;
    }

    /**
     * 构造函数
     * 
     * @param context
     */
    protected BaseNao(Context context) {
        mContext = context;

        // 后台读取设备序列号，读取结束后唤醒等待的线程
        new Thread() {
            @Override
            public void run() {
                DataOutputStream dataOutputStream = null;
                InputStream inputStream = null;
                Process process = null;

                try {
                    // Starts a shell that reads commands from its standard input, which is why the
                    // getprop command is written to the process's output stream below.
                    process = Runtime.getRuntime().exec(new String[] { "sh", "-c", "/system/bin/sh" });

                    // 得到系统命令执行后的流对象
                    dataOutputStream = new DataOutputStream(process.getOutputStream());
                    inputStream = process.getInputStream();

                    StringBuffer exeResult = new StringBuffer();
                    dataOutputStream.writeBytes("getprop ro.serialno\n");
                    byte[] bytes = new byte[1024];
                    int readCount = 0;

                    // Reads in 1024-byte chunks, and each read blocks until the shell prints
                    // something. A read that fills the buffer is taken to mean more output
                    // follows, and a shorter read ends the loop.
                    do {
                        readCount = inputStream.read(bytes);
                        exeResult.append(new String(bytes, 0, readCount));
                    } while (readCount >= 1024);

                    // Trimming removes the trailing newline; an "SN:" marker is then stripped when
                    // present.
                    DEVICESNO = exeResult.toString().trim();

                    if (!TextUtils.isEmpty(DEVICESNO) && DEVICESNO.indexOf("SN:") != -1) {
                        DEVICESNO = DEVICESNO.replace("SN:", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Wakes a thread blocked in getNameValuesForAdvertisement. This runs first in
                    // finally, so a failed read still releases the waiter; DEVICESNO is then
                    // empty, so no later request waits and devicesno_is_null is sent.
                    synchronized (BaseNao.this) {
                        if (DEVICESNO == null) DEVICESNO = "";
                        BaseNao.this.notify();
                    }
                    // 销毁资源
                    try {
                        // The shell started above keeps running until its input is closed or the
                        // process is destroyed.
                        if (dataOutputStream != null) {
                            dataOutputStream.close();
                        }

                        if (inputStream != null) {
                            inputStream.close();
                        }

                        if (process != null) {
                            process.destroy();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

        }.start();

        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics is looked up by reflection and reports the full display size; any
            // failure leaves RESOLUTION null.
            Method method = Display.class.getDeclaredMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);

            Logger.getInstance().d(TAG, "metrics:" + metrics);

            // The larger dimension goes first so the value is the same in both orientations: 1080
            // wide by 1920 high gives "1920*1080".
            if (metrics.widthPixels > metrics.heightPixels) {
                RESOLUTION = metrics.widthPixels + "*" + metrics.heightPixels;
            } else {
                RESOLUTION = metrics.heightPixels + "*" + metrics.widthPixels;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 去NULL 并签名
     * 
     * @param oldNVPs
     * @param key
     * @param urlEncode
     *            是否对签名进行URL编码
     * @return
     * @throws UnsupportedEncodingException
     */
    protected List<BasicNameValuePair> stripNulls(List<BasicNameValuePair> oldNVPs, String key,
                                                  boolean urlEncode) throws UnsupportedEncodingException {
        // Copies each pair whose value is non-null and builds the text to sign from those pairs in
        // the same order, as name=value joined by '&'.
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        BasicNameValuePair p;
        BasicNameValuePair nvp;
        StringBuilder signString = new StringBuilder();

        for (int i = 0; i < oldNVPs.size(); i++) {
            nvp = oldNVPs.get(i);

            // Null-valued pairs are left out of both the request and the signed text; a null name
            // is kept and appears as "null" in the signed text.
            if (nvp.getValue() != null) {
                p = new BasicNameValuePair(nvp.getName(), nvp.getValue());
                nvps.add(p);

                signString.append(nvp.getName() + "=");
                signString.append(nvp.getValue() + "&");
            }
        }

        // With a=1, b=null, c=2 and key K, the signed text is "a=1&c=2" and the result is key=K,
        // a=1, c=2, sign. The key pair goes first but never enters the signed text, so the result
        // always has at least the key and sign entries.
        nvps.add(0, new BasicNameValuePair("key", key));

        String t_sign;

        // Drops the trailing '&' of the last appended pair; when no pair has a value, the empty
        // string is signed.
        if (signString.length() > 0) {
            String t_str = signString.toString();
            t_sign = Signatures.signature(t_str.substring(0, t_str.length() - 1), key);
        } else {
            t_sign = Signatures.signature("", key);
        }

        // URL-encodes the signature only on request; the two-argument overload always passes the
        // plain form.
        if (urlEncode) {
            nvps.add(new BasicNameValuePair("sign", URLEncoder.encode(t_sign, "utf-8")));
        } else {
            nvps.add(new BasicNameValuePair("sign", t_sign));
        }

        return nvps;
    }

    protected List<BasicNameValuePair> stripNulls(List<BasicNameValuePair> oldNVPs, String key) throws UnsupportedEncodingException {
        return stripNulls(oldNVPs, key, false);
    }

    /**
     * 投放接口需要的数据
     * 
     * @return
     */
    protected synchronized List<BasicNameValuePair> getNameValuesForAdvertisement(Context context) {
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();

        // Blocks until the constructor's thread sets DEVICESNO and calls notify; once DEVICESNO is
        // non-null, no wait happens.
        if (DEVICESNO == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An empty serial, including the empty string left by a failed read, is sent as a fixed
        // placeholder.
        list.add(new BasicNameValuePair("devicesno", TextUtils.isEmpty(DEVICESNO) ? "devicesno_is_null" : DEVICESNO));

        // Colons are removed, so 11:22:33:44:55:66 is sent as 112233445566.
        String deviceMacAddress = StringUtil.replaceAll(SystemUtil.getLocalMacAddress(context), ":", ""); // 设备Mac地址
        list.add(new BasicNameValuePair("mac", deviceMacAddress));

        // IMEI
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = tm.getDeviceId();

        // A missing or blank device id is replaced by a fixed fallback, so the imei pair is never
        // empty.
        if (deviceID == null || "".equals(deviceID.trim())) {
            deviceID = "IMEI-S9V1";
        }

        list.add(new BasicNameValuePair("imei", deviceID));

        list.add(new BasicNameValuePair("product", Build.PRODUCT));
        list.add(new BasicNameValuePair("cpuabi", Build.CPU_ABI));
        list.add(new BasicNameValuePair("model", Build.MODEL));
        list.add(new BasicNameValuePair("sdk", Build.VERSION.SDK));
        list.add(new BasicNameValuePair("device", Build.DEVICE));

        list.add(new BasicNameValuePair("display", Build.DISPLAY));
        list.add(new BasicNameValuePair("brand", Build.BRAND));
        list.add(new BasicNameValuePair("board", Build.BOARD));
        list.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
        // If RESOLUTION is null, stripNulls later drops this pair from the request.
        list.add(new BasicNameValuePair("resolution", RESOLUTION)); // 屏幕分辨率

        list.add(new BasicNameValuePair("appname", SystemUtil.getPackageName(context)));
        list.add(new BasicNameValuePair("appver", SystemUtil.getAppVersionCode(context) + ""));

        return list;
    }

    /**
     * 提交结构体
     */
    public static class DoParameter {
        /**
         * The caller fills context, httpPost and the pairs; doPost replaces nameValuePairs with
         * the signed list and fills inputStream, outputStream and result.
         */
        public Context context;
        public HttpPost httpPost;
        public List<BasicNameValuePair> nameValuePairs; // MUST
        /**
         * doPost uses this only in its log line; the request target comes from httpPost.
         */
        public String baseUrl; // MUST
        // ==================================
        public InputStream inputStream;
        public ByteArrayOutputStream outputStream;
        public String result;

        public DoParameter(Context context, HttpPost httpPost, List<BasicNameValuePair> nameValuePairs, String baseUrl) {
            this.context = context;
            this.httpPost = httpPost;
            this.nameValuePairs = nameValuePairs;
            this.baseUrl = baseUrl;
        }
    }

    protected void doPost(DoParameter doParameter) throws Exception {
        // The signing key is the device id from DeviceTokenUtil, and the caller's list is swapped
        // for the signed one, which both the form entity and the log use.
        doParameter.nameValuePairs = stripNulls(doParameter.nameValuePairs, DeviceTokenUtil.requestDeviceId(doParameter.context));
        doParameter.httpPost.setEntity(new UrlEncodedFormEntity(doParameter.nameValuePairs, HTTP.UTF_8));

        HttpResponse response = getHttpClient().execute(doParameter.httpPost);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = response.getStatusLine().getStatusCode();

        StringBuilder parameterStringBuilder = new StringBuilder();
        int i;
        // Joins the pairs with '&' for the log and adds the last pair after the loop without a
        // separator; get(i) is in range because stripNulls always returns at least the key and
        // sign pairs.
        for (i = 0; i < doParameter.nameValuePairs.size() - 1; i++) {
            BasicNameValuePair nameValuePair = doParameter.nameValuePairs.get(i);
            parameterStringBuilder.append(nameValuePair.getName() + "=" + nameValuePair.getValue() + "&");
        }

        BasicNameValuePair nameValuePair = doParameter.nameValuePairs.get(i);
        parameterStringBuilder.append(nameValuePair.getName() + "=" + nameValuePair.getValue());

        Logger.getInstance().d(TAG, "url:" + doParameter.baseUrl + "?" + parameterStringBuilder.toString());

        // Any status other than 200, including a redirect the client does not follow, ends in a
        // ConnectException whose message is the numeric code.
        if (statusCode != HttpStatus.SC_OK) {
            System.err.println("Method failed: " + statusLine);
            // Aborting releases the pooled connection, whose body is not read.
            doParameter.httpPost.abort();
            throw new ConnectException(statusCode + "");
        }

        doParameter.inputStream = response.getEntity().getContent();
        doParameter.outputStream = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int byteRead;
        // The whole body is buffered in memory before it is decoded.
        while ((byteRead = doParameter.inputStream.read(buf, 0, buf.length)) != -1) {
            doParameter.outputStream.write(buf, 0, byteRead);
        }

        // Decodes with the platform default charset; this text is used only when the body is not
        // gzip.
        String strResult = doParameter.outputStream.toString();

        Header[] headers = response.getHeaders("Content-Encoding");
        // Only the first Content-Encoding header is checked, and the comparison ignores case.
        if (headers.length == 0 || !"gzip".equalsIgnoreCase(headers[0].getValue())) {
            doParameter.result = strResult;
        } else {
            // The compressed body is inflated from the buffered bytes and decoded with the default
            // charset.
            doParameter.result = new String(unGZip(doParameter.outputStream.toByteArray()));
        }

        Logger.getInstance().d(TAG, "------------------------------------------------\n\n" + doParameter.result);
        Logger.getInstance().d(TAG, "------------------------------------------------\n");
    }

    /**
     * Inflates a gzip byte array fully in memory and returns null when the data is not valid gzip
     * or a read fails.
     */
    public static byte[] unGZip(byte[] data) {
        byte[] b = null;

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            GZIPInputStream gzip = new GZIPInputStream(bis);
            byte[] buf = new byte[1024];
            int num = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((num = gzip.read(buf, 0, buf.length)) != -1) {
                baos.write(buf, 0, num);
            }

            b = baos.toByteArray();
            baos.flush();
            baos.close();
            gzip.close();
            bis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return b;
    }

    /**
     * 当设备ID无效时，清除上次获取到的无效设备id
     * 
     * @param serverAlternationException
     */
    protected void cleanDeviceID(ServerAlternationException serverAlternationException) {
        // Acts only on this one status and error-code pair. A null exception or any other
        // combination keeps the stored id, so the next doPost still signs with it.
        if (serverAlternationException != null && "-100".equals(serverAlternationException.getStatus()) && "1111".equals(serverAlternationException.getErrorCode())) {
            DeviceTokenUtil.clearDeviceID(mContext);
        }
    }

    public static HttpClient getHttpClient() {
        // Built on first use and reused afterwards.
        if (httpClient == null) {
            HttpParams params = null;
            ClientConnectionManager ccm = null;
            SchemeRegistry schemeRegistry = null;

            schemeRegistry = new SchemeRegistry();

            /* Port 80 for HTTP */
            SocketFactory sf = PlainSocketFactory.getSocketFactory();
            schemeRegistry.register(new Scheme("http", sf, 80));

            /* Port 443 for HTTPS */
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            params = new BasicHttpParams();

            // With stale checking off, a pooled connection the server has closed is not probed
            // before it is reused.
            HttpConnectionParams.setStaleCheckingEnabled(params, false);

            /* 设置超时 */
            HttpConnectionParams.setConnectionTimeout(params, 3 * 1000);
            HttpConnectionParams.setSoTimeout(params, 60 * 1000);

            HttpConnectionParams.setSocketBufferSize(params, 8192);

            /* 关闭自动跳转 */
            HttpClientParams.setRedirecting(params, false);

            /* 连接池 */
            ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

            // The thread-safe pool lets requests from several threads share this one client.
            httpClient = new DefaultHttpClient(ccm, params);
        }

        return httpClient;
    }

}
