/*
 * Logs a user in or registers one against the Users endpoint. login posts the params and register
 * sends them with PUT. onResponse parses the result as a User. Code 0 stores the user in AppState
 * and writes it as JSON to the package file AppUser. Code 1005 maps to the login-failed string,
 * 1007 to the user-exists string, and any other nonzero code to a message carrying the server
 * text.
 */
package app.request;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.calnerel.entity.RequestType;
import com.calnerel.entity.ResultMessage;
import com.calnerel.entity.User;
import com.calnerel.main.Helper;
import com.calnerel.main.ResponseUtil;
import com.minyue.pianosong.R;

import java.util.Map;

import network.ResponseCallback;

public class UserRequest extends BaseRequest {
    public boolean loaded =false;
    public UserRequest(Context context, ResponseCallback callback) {
        this.context = context;
        this.url = "https://www.musicserver.example/music_api/api/Users";
        this.callback = callback;
    }
    public void login(final Map<String, String> params){
        requestType = RequestType.UserLogin;
        executeWithParams(params);
    }

    public void register(final Map<String, String> params){
        requestType = RequestType.UserRegister;
        executeWithFormData(params);
    }

    @Override
    protected void onError(VolleyError error) {
        super.onError(error);
        callback.onError(context.getString(R.string.failedtoConnect));
    }

    @Override
    protected void onResponse(Object response) {
        super.onResponse(response);
        ResponseUtil<User> responseUtil = new ResponseUtil<>();
        ResultMessage resultMessage = responseUtil.parseResult(response.toString(), new User());
        // requestType is not consulted, so login and register share these code mappings and
        // messages.
        if(resultMessage.getCode() !=0){
            if(resultMessage.getCode()==1005){
                callback.onError(context.getString(R.string.loginfailed));
            }else if(resultMessage.getCode()==1007){
                callback.onError(context.getString(R.string.msg_userexists));
            }else {
                callback.onError("Failed to register\n" + resultMessage.getMessage());
            }
        }else{
            // Any exception raised by the cast or the file write is reported with its message.
            // appState.user may already be replaced by the time the write fails.
            try {
                appState.user = (User) resultMessage.getResult();
                Gson gson = new Gson();
                String json = gson.toJson(appState.user);
                Helper.writeStringAsFileToPackage(json, "AppUser");
                callback.onSuccess("");
            }catch (Exception ex){
                callback.onError(ex.getMessage());
            }
        }
    }
}
