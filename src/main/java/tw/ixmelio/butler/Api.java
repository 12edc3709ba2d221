/*
 * Wraps all HTTP traffic to the server origin, keeping a session cookie in a shared static store
 * and capturing a new one on login. Every call passes through request, which checks the path,
 * sends it (or hands it to testTransport when that is set) and turns non-2xx replies into Failure;
 * json, post, get, list and upload encode bodies and parse replies on top of it. The vault must be
 * set through init before migrateSession, clear or a login request, since those use it without a
 * null check.
 */
package tw.ixmelio.butler;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Api {
    /**
     * ORIGIN comes from the system property "butler.origin" when set; ROOT is the cookie lookup
     * key used by migrateSession.
     */
    public static final String ORIGIN = System.getProperty("butler.origin", "https://app.example"), ROOT = ORIGIN + "/";
    /**
     * When non-null, request passes every call that has passed its path check to this instead of
     * opening a connection; volatile so a value set on one thread is seen by others.
     */
    static volatile Transport testTransport;
    interface Transport { byte[] call(String method,String path,byte[] body,String type) throws Exception; }
    /**
     * Carries the HTTP status with the server's error text or a default message.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status,String message){super(message);this.status=status;}
    }
    static SessionStore vault;
    public static void init(Context c){vault=new SessionStore(c);}
    /**
     * Returns an empty string before init, so request then sends no Cookie header.
     */
    static String cookie(){return vault==null?"":vault.get("session");}
    /**
     * Copies the session from the WebView cookie jar only when the vault holds none, storing the
     * trimmed pair, e.g. "a=1; zank_butler_session=xyz" stores "zank_butler_session=xyz".
     */
    static void migrateSession(){
        if(!cookie().isEmpty())return;
        String c=CookieManager.getInstance().getCookie(ROOT);
        if(c==null)return;
        for(String p:c.split(";"))if(p.trim().startsWith("zank_butler_session=")){
            vault.put("session",p.trim());return;}
    }
    static void clear(){vault.clear();CookieManager.getInstance().removeAllCookies(null);}
    /**
     * Throws once the running total passes max: with max 10, a 12-byte read fails before any
     * write, while exactly 10 bytes pass.
     */
    public static byte[] readLimited(InputStream in,int max)throws Exception{
        ByteArrayOutputStream out=new ByteArrayOutputStream();byte[]b=new byte[8192];int n,total=0;
        while((n=in.read(b))!=-1){total+=n;if(total>max)throw new IOException("檔案超過大小限制");out.write(b,0,n);}
        return out.toByteArray();
    }
    /**
     * Creates a random UUID on first call and persists it, so later calls return the same id;
     * apply writes asynchronously.
     */
    public static String device(Context c){
        SharedPreferences p=c.getSharedPreferences("butler",Context.MODE_PRIVATE);String v=p.getString("device",null);
        if(v==null){v=UUID.randomUUID().toString();p.edit().putString("device",v).apply();}return v;
    }
    static byte[] request(String method,String path,byte[] body,String type)throws Exception{
        // Only paths under /api/ with no line breaks proceed; anything else throws before reaching
        // the network or testTransport.
        if(!path.startsWith("/api/")||path.contains("\r")||path.contains("\n"))throw new SecurityException();
        if(testTransport!=null)return testTransport.call(method,path,body,type);
        // Redirects are not followed, so a 3xx reply falls into the non-2xx failure branch below.
        HttpURLConnection c=(HttpURLConnection)new URL(ORIGIN+path).openConnection();c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(12000);c.setReadTimeout(60000);c.setRequestMethod(method);c.setRequestProperty("Origin",ORIGIN);c.setRequestProperty("Accept","application/json");
        String session=cookie();if(!session.isEmpty())c.setRequestProperty("Cookie",session);
        try{
            // Fixed-length streaming sends the exact body length; Content-Type is set only when
            // there is a body.
            if(body!=null){c.setRequestProperty("Content-Type",type);c.setDoOutput(true);c.setFixedLengthStreamingMode(body.length);try(OutputStream o=c.getOutputStream()){o.write(body);} }
            int status=c.getResponseCode();
            try(InputStream in=status>=200&&status<300?c.getInputStream():c.getErrorStream()){
                // The error stream may be null, giving an empty reply; 21<<20 caps replies at
                // 22,020,096 bytes.
                byte[]resp=in==null?new byte[0]:readLimited(in,21<<20);
                // The default message is replaced by the JSON "error" field when the body parses;
                // otherwise the default stays.
                if(status<200||status>=300){String e="連線未完成，請稍後再試。";try{e=new JSONObject(new String(resp,StandardCharsets.UTF_8)).optString("error",e);}catch(Exception ignored){}throw new Failure(status,e);}
                // Keeps only the text before the first ';', dropping cookie attributes; a login
                // reply without the session cookie fails even on 2xx.
                if(path.equals("/api/login")||path.equals("/api/v1/login")){String set=c.getHeaderField("Set-Cookie");if(set==null||!set.startsWith("zank_butler_session="))throw new IOException("登入沒有取得有效工作階段");vault.put("session",set.split(";",2)[0]);}
            return resp;}
        }finally{c.disconnect();}
    }
    // Returns the top-level JSON value as parsed: object, array or scalar.
    static Object json(String method,String path,JSONObject body)throws Exception{byte[]b=body==null?null:body.toString().getBytes(StandardCharsets.UTF_8);return new JSONTokener(new String(request(method,path,b,"application/json"),StandardCharsets.UTF_8)).nextValue();}
    /**
     * Throws ClassCastException when the reply is not a JSON object; list likewise needs an array.
     */
    public static JSONObject post(String path,JSONObject body)throws Exception{return(JSONObject)json("POST",path,body);}
    static JSONObject get(String path)throws Exception{return(JSONObject)json("GET",path,null);}
    static JSONArray list(String path)throws Exception{return(JSONArray)json("GET",path,null);}
    /**
     * The name is URL-encoded into the query; the raw bytes form the body.
     */
    static JSONObject upload(String name,byte[] data)throws Exception{
        return new JSONObject(new String(request("PUT","/api/v1/uploads?name="+URLEncoder.encode(name,"UTF-8"),data,"application/octet-stream"),StandardCharsets.UTF_8));
    }
    /**
     * UUID.fromString throws on a malformed id, which is swallowed like network errors; each call
     * starts its own thread.
     */
    public static void receipt(Context c,String id,String state){new Thread(()->{try{post("/api/notifications/"+UUID.fromString(id)+"/receipt",new JSONObject().put("device_id",device(c)).put("state",state));}catch(Exception ignored){}},"butler-receipt").start();}
}
