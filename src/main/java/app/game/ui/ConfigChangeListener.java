/*
 * Callback for objects told of a state refresh or a configuration change.
 */
package app.game.ui;

import android.content.res.Configuration;

public interface ConfigChangeListener {

    void onStateRefresh();

    void onConfigurationChanged(Configuration newConfig);
}
