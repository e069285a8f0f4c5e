/*
 * Performs blocking HTTP work on the calling thread. doPost sends a JSON array with a transType
 * header and routes the reply to one of three HttpCallBack hooks. update downloads an APK into the
 * cache directory and launches the system installer. getIcon fetches an image as a Drawable. The
 * three methods share only the timeout and base URL fields.
 */
package me.tormevel.oneplustoolbox.http;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import me.tormevel.oneplustoolbox.Constant;
import me.tormevel.oneplustoolbox.R;
import me.tormevel.oneplustoolbox.main.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;

public class HttpManager
{
    /**
     * Connect timeout in milliseconds for every request, and also the read timeout in doPost; a
     * server slower than two seconds fails the call.
     */
    int outTime = 2000;
    String url = Constant.HTTP.URL;

    /**
     * Reports through one of three callbacks: onRequestSuccess with the parsed body when the
     * result header is success, onRequestFaile with a mapped message otherwise, or onConnectFaile
     * with the status code, or 0 after an IOException or JSONException. callBack must be non-null.
     */
    public void doPost(String transType, JSONArray jsonArray, HttpCallBack callBack)
    {
        HttpURLConnection conn;
        try
        {
            String line;
            String result = "";

            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setConnectTimeout(outTime);
            conn.setReadTimeout(outTime);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("transType", transType);
            conn.connect();
            // A null array sends no body; the request type still travels in the header.
            if (jsonArray != null)
            {
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                // The JSON text is URL-encoded as UTF-8, so a space becomes + and non-ASCII
                // characters become %XX escapes; writeBytes keeps only each char's low byte, which
                // loses nothing because the encoded text is pure ASCII.
                out.writeBytes(URLEncoder.encode(jsonArray.toString(), "UTF-8"));
                out.flush();
                out.close();
            }
            // Lines are joined without separators, which is harmless for JSON. An HTTP error
            // status makes getInputStream throw, so such replies land in the catch and report 0.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = reader.readLine()) != null)
            {
                result += line;
            }
            reader.close();
            conn.disconnect();

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // Success depends on the result header, not the body; a body that is not a JSON
                // array raises JSONException and is reported as onConnectFaile(0).
                if ("success".equals(conn.getHeaderField(Constant.HTTP.RESULT)))
                {
                    callBack.onRequestSuccess(new JSONArray(result));
                } else
                {
                    String msg = "未知错误";
                    // A missing or empty header keeps the generic unknown-error text, and so does
                    // an unrecognised value such as error_9, since the switch has no default.
                    if (!TextUtils.isEmpty(conn.getHeaderField(Constant.HTTP.RESULT)))
                    {
                        switch (conn.getHeaderField(Constant.HTTP.RESULT))
                        {
                            case "error_1":
                                msg = Constant.ERROR.error_1;
                                break;
                            case "error_2":
                                msg = Constant.ERROR.error_2;
                                break;
                            case "error_3":
                                msg = Constant.ERROR.error_3;
                                break;
                            case "error_4":
                                msg = Constant.ERROR.error_4;
                                break;
                            case "error_5":
                                msg = Constant.ERROR.error_5;
                                break;
                            case "error_6":
                                msg = Constant.ERROR.error_6;
                                break;
                            case "error_7":
                                msg = Constant.ERROR.error_7;
                                break;
                            case "error_8":
                                msg = Constant.ERROR.error_8;
                                break;
                        }
                    }
                    callBack.onRequestFaile(msg);
                }
            } else
            {
                callBack.onConnectFaile(responseCode);
            }
        } catch (IOException | JSONException e)
        {
            // 0 marks a local failure such as a timeout, unreachable host or unparsable body, as
            // opposed to a real HTTP status.
            callBack.onConnectFaile(0);
            e.printStackTrace();
        }

    }

    /**
     * url is the full download address, separate from the url field. Each call overwrites the same
     * toolbox.apk; an IOException is only printed, so the installer is not launched and a partial
     * file may remain.
     */
    public void update(String url)
    {
        try
        {
            File f = new File(MyApplication.getContext().getCacheDir(), "toolbox.apk");
            HttpURLConnection conn;
            FileOutputStream fos = new FileOutputStream(f);
            URL m_url = new URL(url);
            conn = (HttpURLConnection) m_url.openConnection();
            conn.setConnectTimeout(outTime);
            //设置请求方式
            conn.setRequestMethod("GET");
            //设置是否使用缓存
            conn.setUseCaches(false);
            //接收网络返回信息流
            conn.connect();
            InputStream netIs = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int read = 0;
            // Copies up to 1024 bytes at a time until end of stream, writing only the count
            // actually read.
            while ((read = netIs.read(buffer)) != -1)
            {
                fos.write(buffer, 0, read);
            }
            fos.flush();
            netIs.close();
            conn.disconnect();
            fos.close();
            Intent intent = new Intent();
            // Starting an activity from a context that is not an activity requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                Uri apkUri = FileProvider.getUriForFile(MyApplication.getContext(), "me.tormevel.oneplustoolbox.provider", f);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else
            {
                //Android 7 以下安装程序直接读取该文件
                f.setReadable(true, false);
                intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            }
            MyApplication.getContext().startActivity(intent);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts from the launcher icon and replaces it only when the download decodes to an image;
     * any IOException keeps the fallback.
     */
    public Drawable getIcon(String packageName)
    {
        Drawable d = MyApplication.getContext().getDrawable(R.mipmap.ic_launcher);
        try
        {
            URL httpUrl = new URL("http://image.baidu.com/search/detail?ct=503316480&z=0&ipn=d&word=%E5%AE%A0%E7%89%A9&step_word=&hs=0&pn=0&spn=0&di=0&pi=0&rn=1&tn=baiduimagedetail&is=&istype=0&ie=utf-8&oe=utf-8&in=&cl=2&lm=-1&st=undefined&cs=3202807063%2C100564718&os=2877240112%2C3070452508&simid=&adpicid=0&ln=1987&fr=&fmq=1477811848487_R&fm=&ic=undefined&s=undefined&se=&sme=&tab=0&width=&height=&face=undefined&ist=&jit=&cg=&bdtype=-1&oriquery=&objurl=http%3A%2F%2Fimg.boqiicdn.com%2FData%2FBK%2FA%2F1411%2F26%2Fimg77931416972193.jpg&fromurl=ippr_z2C%24qAzdH3FAzdH3Ft4w2j_z%26e3Bkwt17_z%26e3Bv54AzdH3Ffjw6viAzdH3F1jpwtst1sft4trtv%3Fpg%3D1jpwtst1sft4trtv%2617p7pyrj%3Dfw4j%26o561%3D%26tf27jffo561%3D8%26rg%3D8%26q7j6y76s%3Dippr%25nA%25dF%25dFt42d_z%26e3Bt42pg_z%26e3Bk1t42_z%26e3Bv54%25dFtp%25dF7%25nD0mlc0lan%25dCd088bn0cb8%25dmu4%25nDd8%25dm2r%25nDa_z%26e3B3r2%26q7j6yft2g%3D0mlc0lan%25dCd088bn0cb8%265k3ot1pi%3Dbaa%265k3ijt2ip%3Dmaa%265k376s%3Dippr%25nA%25dF%25dFt42_z%26e3Bk5qttv1g_z%26e3Bv54%25dFDwpw%25dFBK%25dFA%25dF8988%25dFdm%25dFt4200ln898ml0d8ln_z%26e3B3r2%26u65476s%3Dippr%25nA%25dF%25dFooo_z%26e3Bk5qtt_z%26e3Bv54%25dFpw2%25dFncc%25dF%26f56ppyrj%3Dftzj&gsm=0&rpstart=0&rpnum=0");

            HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setConnectTimeout(outTime);
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("transType", "getIcon");
            conn.connect();
            InputStream is = conn.getInputStream();
            conn.getResponseCode();
            // createFromStream returns null for data it cannot decode, and the check below then
            // keeps the fallback.
            Drawable icon = Drawable.createFromStream(is, "img");
            if (icon != null)
            {
                d = icon;
            }
            is.close();
            conn.disconnect();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return d;
    }
}
