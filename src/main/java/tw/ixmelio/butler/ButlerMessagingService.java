/*
 * Handles push token changes and data messages. A new token is sent to the server only once the
 * "registered" preference is true. A message with a valid notification_id is reported as
 * "received", then a private high-priority notification opening MainActivity is posted and
 * reported as "notification_posted", or "permission_blocked" when notifications are off or posting
 * throws.
 */
package tw.ixmelio.butler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

import org.json.JSONObject;

public class ButlerMessagingService extends FirebaseMessagingService {
  public static final String CHANNEL="butler_results";
  @Override public void onNewToken(String token){
    // The flag is read here but written elsewhere; before it is true, token changes are not sent.
    if(!getSharedPreferences("butler",MODE_PRIVATE).getBoolean("registered",false))return;
    // Runs on a new thread because Api.post does blocking network I/O; failures are dropped.
    new Thread(()->{try{Api.post("/api/devices",new JSONObject().put("id",Api.device(this)).put("token",token).put("package","tw.ixmelio.butler").put("name",Build.MANUFACTURER+" "+Build.MODEL).put("notifications_enabled",NotificationManagerCompat.from(this).areNotificationsEnabled()).put("version",getPackageManager().getPackageInfo(getPackageName(),0).getLongVersionCode()));}catch(Exception ignored){}}).start();
  }
  @Override public void onMessageReceived(RemoteMessage message){
    // A missing or malformed id ends handling silently; toString gives the canonical lowercase
    // form used in every later key.
    String raw=message.getData().get("notification_id");UUID parsed;try{parsed=UUID.fromString(raw);}catch(Exception invalid){return;}String id=parsed.toString();
    // Creating an existing channel again leaves the user's chosen importance unchanged, so this
    // repeats harmlessly per message.
    Api.receipt(this,id,"received");NotificationManager manager=getSystemService(NotificationManager.class);manager.createNotificationChannel(new NotificationChannel(CHANNEL,"管家工作與提醒",NotificationManager.IMPORTANCE_HIGH));
    // Blocked when app notifications are off or the user set this channel to none.
    if(!NotificationManagerCompat.from(this).areNotificationsEnabled()||manager.getNotificationChannel(CHANNEL).getImportance()==NotificationManager.IMPORTANCE_NONE){Api.receipt(this,id,"permission_blocked");return;}
    // The per-id action keeps intents for different ids distinct, so their PendingIntents are not
    // merged.
    Intent open=new Intent(this,MainActivity.class).putExtra("notification_id",id).setAction("tw.ixmelio.butler.OPEN."+id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code and notification id are both id.hashCode, so a repeated id replaces its earlier
    // notification and FLAG_UPDATE_CURRENT refreshes the extras.
    PendingIntent tap=PendingIntent.getActivity(this,id.hashCode(),open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    Notification built=new NotificationCompat.Builder(this,CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("Zank 管家").setContentText("有新的管家結果，點選後查看。").setContentIntent(tap).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_HIGH).build();
    // notify can throw SecurityException, for example without the runtime notification permission;
    // that is reported as blocked.
    try{manager.notify(id.hashCode(),built);Api.receipt(this,id,"notification_posted");}catch(SecurityException blocked){Api.receipt(this,id,"permission_blocked");}
  }
}
