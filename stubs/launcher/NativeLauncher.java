// Stand-in for the game engine's native launcher, which runs the H5 game natively; engines are not
// rebuilt here. It shows an empty game view, keeps the game it is asked to load, lets Java register
// callbacks that the game's script calls by name, and keeps (and logs) every message sent to the game.
package launcher;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeLauncher {
    private static final String TAG = "NativeLauncher";

    /** A Java entry point that the game's script calls with one string message. */
    public interface ExternalInterface {
        void call(String message) throws Exception;
    }

    private final FrameLayout gameView;
    private final Map<String, ExternalInterface> externalInterfaces = new ConcurrentHashMap<>();
    private final List<Map.Entry<String, String>> messages = new CopyOnWriteArrayList<>();
    private String gameUrl;
    private String preloadPath;
    private String updateFlg;

    public NativeLauncher(Context context) {
        gameView = new FrameLayout(context);
    }

    public View getGameView() {
        return gameView;
    }

    public void loadGame(String gameUrl, String preloadPath, String updateFlg) {
        this.gameUrl = gameUrl;
        this.preloadPath = preloadPath;
        this.updateFlg = updateFlg;
        Log.i(TAG, "loadGame " + gameUrl + " preloadPath=" + preloadPath + " updateFlg=" + updateFlg);
    }

    public String getGameUrl() {
        return gameUrl;
    }

    public String getPreloadPath() {
        return preloadPath;
    }

    public String getUpdateFlg() {
        return updateFlg;
    }

    public void setExternalInterface(String name, ExternalInterface callback) {
        externalInterfaces.put(name, callback);
    }

    /** The game's script calls the Java entry point registered under name. */
    public void callFromGame(String name, String message) {
        ExternalInterface callback = externalInterfaces.get(name);
        if (callback == null) {
            Log.w(TAG, "no external interface " + name);
            return;
        }
        try {
            callback.call(message);
        } catch (Exception e) {
            Log.e(TAG, "external interface " + name + " failed", e);
        }
    }

    /** A message from Java to the game's script, kept in order. */
    public void callExternalInterface(String name, String value) {
        messages.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
        Log.i(TAG, "callExternalInterface " + name + " " + value);
    }

    /** The values of the messages sent under name, in order. */
    public List<String> getMessages(String name) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> message : messages) {
            if (message.getKey().equals(name)) {
                values.add(message.getValue());
            }
        }
        return values;
    }
}
