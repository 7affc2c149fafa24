package preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    /** 应用默认的偏好设置 */
    public static SharedPreferences getDefaultPreferences(Context context) {
        // Opens the private preferences file named after the package plus "_preferences", which is
        // the name Android uses for default preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
