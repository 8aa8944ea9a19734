/*
 * Logs a user in against a SOAP service on a background thread and, when that works, saves the
 * credentials and fetches redirect data before returning control to the calling activity. Either
 * constructor shows a progress dialog and starts the task at once, so building an instance is the
 * whole call, and it must happen on the UI thread as AsyncTask requires. doInBackground posts an
 * ebaLogin envelope with escaped credentials, turns the XML reply into JSON with XmlToJson and
 * pulls out the ebaLoginResult string; a non-200 status or any exception gives null. onPostExecute
 * treats a result with at least two hyphens as a token and passes it to
 * APIManager.kktcGetRedirectData, and shows any other non-null result to the user as text. When a
 * listener was given, each branch reports its outcome through it.
 */
package com.drabetec.vcloud.Managers;

import android.os.AsyncTask;
import android.util.Log;

import com.drabetec.vcloud.Activities.BaseActivity;
import com.drabetec.vcloud.Managers.Network.APIManager;
import com.drabetec.vcloud.Managers.Network.Listeners.OnGetKKTCRedirectUrl;
import com.drabetec.vcloud.Models.KKTC.KKTCEbaRedirect;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class KKTCLogin extends AsyncTask<Void, Void, String> {
    private BaseActivity activity;
    private String username;
    private String password;
    /**
     * Defaults to true, so the three-argument constructor always navigates after a successful
     * login; only the five-argument constructor can turn navigation off.
     */
    private boolean goToActivity = true;
    public interface KKTCLoginListener {
        void onLogin(boolean isLogged);
    }

    /**
     * Stays null with the three-argument constructor, which is why every callback site checks it
     * before calling onLogin.
     */
    private KKTCLoginListener listener;

    public KKTCLogin(BaseActivity activity, String username, String password) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        activity.showProgressDialog(false);
        // Executing from the constructor ties one request to one instance; AsyncTask throws
        // IllegalStateException if the same instance is executed again.
        execute();
    }

    public KKTCLogin(BaseActivity activity, boolean goToActivity, String username, String password, KKTCLoginListener listener) {
        this.activity = activity;
        this.username = username;
        this.password = password;
        this.goToActivity = goToActivity;
        this.listener = listener;
        activity.showProgressDialog(false);
        execute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        String resultString = null;

        try {
            URL url = new URL("https://portal.mebnet.net/portaleba.asmx");
            HttpsURLConnection httpURLConnection = (HttpsURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Content-Type", "text/xml");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");

            String data = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <ebaLogin xmlns=\"http://tempuri.org/\">\n" +
                    "      <userName>[USERNAME]</userName>\n" +
                    "      <password>[PASSWORD]</password>\n" +
                    "    </ebaLogin>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";
            // Credentials are escaped before they replace the placeholders, so a password such as
            // a<b is sent as a&lt;b and cannot close the element early. A null credential makes
            // replace throw, which the catch below turns into a null result.
            data = data.replace("[USERNAME]", escapeXml(username));
            data = data.replace("[PASSWORD]", escapeXml(password));

            OutputStream os = httpURLConnection.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();

            // Reading the response code sends the request; any status but 200 returns null, which
            // onPostExecute reports as a generic error without touching the saved login.
            int responseCode = httpURLConnection.getResponseCode();
            Log.e("KKTCLOGIN", "POST Response Code :: " + responseCode);

            String xmlString;
            if (responseCode == HttpURLConnection.HTTP_OK) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        httpURLConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                // readLine drops line breaks, so the reply is joined into one line; the XML tags
                // survive intact for parsing.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                xmlString = response.toString();
            } else {
                Log.e("KKTCLOGIN", "POST request not worked");
                return null;
            }

            // XmlToJson keeps prefixed element names as keys, which is why getEbaLoginResult looks
            // up "soap:Envelope" and "soap:Body" literally.
            XmlToJson xmlToJson = new XmlToJson.Builder(xmlString).build();
            String jsonResult = xmlToJson.toString();
            JSONObject jsonObject = new JSONObject(jsonResult);
            resultString = getEbaLoginResult(jsonObject);

        } catch (Exception e) {
            // I/O, XML and JSON failures all collapse to null, the same outcome as a non-200
            // status.
            return null;
        }
        return resultString;
    }

    // Escapes XML special characters so credentials cannot alter the SOAP body
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities produced by later steps are not escaped
        // twice; doing it last would turn < into &amp;lt;.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    @Override
    public void onPostExecute(String result) {
        if (result != null) {
            // split drops trailing empty strings: "ab-cd-ef" gives 3 parts and counts as a token,
            // while "ab-cd" or "ab-cd-" give 2 and are shown as a message.
            if (result.split("-").length > 2) {
                // Credentials and the logged-in flag are saved before the redirect fetch finishes,
                // so they remain stored even when the redirect data comes back null.
                AppPrefManager.setUsername(username);
                AppPrefManager.setPassword(password);
                AppPrefManager.setIsUserLoggedIn(true);
                APIManager.kktcGetRedirectData(result, new OnGetKKTCRedirectUrl() {
                    @Override
                    public void onGetData(KKTCEbaRedirect data) {
                        activity.dismissProgressDialog();
                        if (data != null) {
                            // The redirect data is kept on the application delegate for later
                            // screens to read.
                            AppDelegate.getAppDelegate().kktcEbaRedirect = data;
                            if (goToActivity) {
                                activity.navigateUser();
                            }
                            if (listener != null) {
                                listener.onLogin(true);
                            }
                        } else {
                            Utils.showAlertWithOkay(activity, "Bir hata meydana geldi. Lütfen tekrar deneyiniz.");
                            if (listener != null) {
                                listener.onLogin(false);
                            }
                        }
                    }
                });
            } else {
                // A rejection clears only the password and the logged-in flag; the username stays
                // saved and the server's text is shown unchanged.
                activity.dismissProgressDialog();
                AppPrefManager.setPassword("");
                AppPrefManager.setIsUserLoggedIn(false);
                Utils.showAlertWithOkay(activity, result);
                if (listener != null) {
                    listener.onLogin(false);
                }
            }
        } else {
            // no answer from the portal: the saved login stays for another try
            activity.dismissProgressDialog();
            Utils.showAlertWithOkay(activity, "Bir hata meydana geldi. Lütfen tekrar deneyiniz.");
            if (listener != null) {
                listener.onLogin(false);
            }
        }
    }

    //KKTC EBA Login Result
        public String getEbaLoginResult(JSONObject jObject) {
            String eventResult = null;
            try {
                // Each getJSONObject throws when its level is missing or is not an object, so any
                // unexpected reply shape ends in the catch and returns null.
                JSONObject soapEnvelope = jObject.getJSONObject("soap:Envelope");
                JSONObject soapBody  = soapEnvelope.getJSONObject("soap:Body");
                JSONObject ebaLogin = soapBody.getJSONObject("ebaLoginResponse");
                eventResult = ebaLogin.getString("ebaLoginResult");
            } catch (Exception exception) {
                return null;
            }
            return eventResult;
        }

}
