package tw.ixmelio.butler;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    interface Job { Object run() throws Exception; }
    interface Done { void show(Object result); }
    Design d; View screen; LinearLayout results, opened; TextView status;
    @Override protected void onCreate(Bundle b){super.onCreate(b);d=new Design(this,(getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES);Api.migrateSession();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);
        if(Api.cookie().isEmpty())signIn();else home();}
    /**
     * The service's intent is CLEAR_TOP|SINGLE_TOP, so a running screen gets the id here.
     */
    @Override protected void onNewIntent(Intent i){super.onNewIntent(i);setIntent(i);open();}
    /**
     * Runs the job on a worker thread and hands its result to the main thread. A 401 away from
     * sign-in ends the session; any other failure shows its message.
     */
    void async(Job job,Done done,TextView error){new Thread(()->{try{Object r=job.run();runOnUiThread(()->done.show(r));}catch(Exception e){runOnUiThread(()->{
        if(e instanceof Api.Failure f&&f.status==401&&results!=null){Api.clear();signIn();}else error.setText(e.getMessage());});}}).start();}
    LinearLayout page(){LinearLayout c=d.column();c.setPadding(d.dp(20),d.dp(12),d.dp(20),d.dp(24));ScrollView s=new ScrollView(this);s.setBackgroundColor(d.bg);s.addView(c);setContentView(screen=s);return c;}
    LinearLayout.LayoutParams gap(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.topMargin=d.dp(12);return p;}
    EditText field(String hint,int type){EditText e=new EditText(this);e.setHint(hint);e.setInputType(type);e.setSingleLine();e.setTextColor(d.ink);e.setHintTextColor(d.muted);e.setMinHeight(d.dp(48));e.setPadding(d.dp(14),0,d.dp(14),0);e.setBackground(d.border(d.surface,14));return e;}
    void signIn(){results=null;LinearLayout c=page();c.addView(new Design.Orb(this,d.accent),new LinearLayout.LayoutParams(MATCH_PARENT,d.dp(180)));TextView name=d.label("Zank 管家",24);name.setGravity(Gravity.CENTER);c.addView(name);
        EditText account=field("帳號",InputType.TYPE_CLASS_TEXT),password=field("密碼",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);TextView error=d.text("",14,d.muted);
        c.addView(account,gap());c.addView(password,gap());c.addView(error,gap());
        c.addView(d.button("登入",true,()->async(()->Api.post("/api/login",new JSONObject().put("account",account.getText().toString()).put("password",password.getText().toString())),
            r->{getSharedPreferences("butler",MODE_PRIVATE).edit().putBoolean("registered",true).apply();home();},error)),gap());}
    void home(){LinearLayout c=page(),top=d.row();top.addView(d.label("Zank 管家",20),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));top.addView(d.icon("file","附加檔案",this::pick));
        top.addView(d.button("登出",false,()->{Api.clear();signIn();}));c.addView(top);c.addView(status=d.text("",14,d.muted));c.addView(opened=d.column());c.addView(results=d.column());load();open();}
    void load(){LinearLayout list=results;async(()->Api.list("/api/notifications"),r->{list.removeAllViews();JSONArray a=(JSONArray)r;for(int i=0;i<a.length();i++)list.addView(card(a.optJSONObject(i)),gap());},status);}
    void open(){String id=getIntent().getStringExtra("notification_id");LinearLayout top=opened;if(id!=null&&results!=null)async(()->Api.get("/api/notifications/"+id),r->{top.removeAllViews();top.addView(card((JSONObject)r),gap());},status);}
    View card(JSONObject o){LinearLayout k=d.column();k.setPadding(d.dp(16),d.dp(14),d.dp(16),d.dp(14));k.setBackground(d.border(d.surface,16));k.addView(d.label(o.optString("title"),16));k.addView(d.text(o.optString("body"),14,d.muted));d.animate(k);return k;}
    void pick(){startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE),2);}
    /**
     * The picked file is named by its display name, or by the last path segment where the
     * resolver has none. An image is previewed before it is sent; any other file is sent at once.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code!=2||result!=RESULT_OK||data==null||data.getData()==null)return;Uri u=data.getData();
        async(()->{String name=u.getLastPathSegment();try(Cursor q=getContentResolver().query(u,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(q!=null&&q.moveToFirst())name=q.getString(0);}
            try(InputStream in=getContentResolver().openInputStream(u)){byte[]bytes=Api.readLimited(in,20<<20);return new Object[]{name,bytes,BitmapFactory.decodeByteArray(bytes,0,bytes.length)};}},
            r->{Object[]f=(Object[])r;if(f[2]==null)upload((String)f[0],(byte[])f[1]);else preview((String)f[0],(byte[])f[1],(Bitmap)f[2]);},status);}
    void preview(String name,byte[]bytes,Bitmap image){View back=screen;FrameLayout f=new FrameLayout(this);f.setBackgroundColor(d.bg);f.addView(new ZoomImage(this,image));LinearLayout bar=d.row();
        bar.addView(d.icon("close","關閉",()->setContentView(screen=back)));bar.addView(d.icon("send","傳送",()->{setContentView(screen=back);upload(name,bytes);}));f.addView(bar);setContentView(screen=f);}
    void upload(String name,byte[]bytes){async(()->Api.upload(name,bytes),r->load(),status);}
}
