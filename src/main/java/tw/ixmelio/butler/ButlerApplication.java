/*
 * Sets up the Api session store at application start, before activities and services run.
 */
package tw.ixmelio.butler;

import android.app.Application;

public final class ButlerApplication extends Application {
  @Override public void onCreate(){super.onCreate();Api.init(this);}
}
