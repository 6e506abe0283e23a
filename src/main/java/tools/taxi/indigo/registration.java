/*
 * Shows a driver registration form and sends its contents to a configured HTTP endpoint. onCreate
 * inflates the layout, looks up each input field and limits the three name fields to Cyrillic
 * letters, spaces and hyphens. A click on the registration button opens a connection to the URL
 * from the "registrationUrl" setting, puts every field's URL-encoded text in its own request
 * header, and starts a worker thread that performs the request. The worker passes the reply body,
 * or a fixed failure message, to show, which displays it as a long toast on the UI thread.
 */
package tools.taxi.indigo;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class registration extends Activity implements View.OnClickListener {
    private Button makeRegistrationButton = null;
    /**
     * Static, so the value read from the launching intent in onCreate is shared by every instance
     * of the activity.
     */
    private static int screenDiagonal;
    /**
     * The form inputs are assigned in onCreate and read in onClick, so onClick relies on onCreate
     * having run first.
     */
    private EditText surnameField = null;
    private EditText nameField = null;
    private EditText patronymicField = null;
    private EditText dateOfBirthField = null;
    private EditText contactPhoneField = null;
    private EditText addressField = null;
    private EditText serialField = null;
    private EditText numberField = null;
    private EditText issuedByField = null;
    private EditText whenIssuedField = null;
    private EditText departmentCodeField = null;
    private EditText stateNumberField = null;
    private EditText brandField = null;
    private EditText colorField = null;
    private EditText rightsField = null;
    private EditText resolutionNumberField = null;
    private EditText resolutionEndDateField = null;

    /**
     * sqrt(552² + 1024²) = sqrt(1353280) ≈ 1163.3, which is stored as 1163.
     */
    private static final int referenceDiagonal = diagonal(552,1024);
    private static int diagonal(int width, int height){
        return (int) Math.round(Math.sqrt(width*width+height*height));
    }

    @Override
    public void onBackPressed(){
        // Leaves the form at once; nothing typed is saved or sent.
        finish();
    }
    @Override
    public void onClick(View v) {
        // Only the registration button is handled; clicks from any other view are ignored.
        if(v.getId()==R.id.but_makeRegistration){
            HttpURLConnection connection = null;
            URL url = null;
            try {
                // The endpoint comes from the "settings" preferences, with the built-in URL as the
                // fallback. openConnection only prepares the connection, and nothing is sent until
                // getResponseCode runs on the worker thread.
                url = new URL(getSharedPreferences("settings", 0).getString("registrationUrl", "http://service.example:8000/tryregistrationdriver"));
                connection = (HttpURLConnection) url.openConnection();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Each value is URL-encoded as UTF-8 so that Cyrillic and other non-ASCII text
                // fits in a header; a space, for example, becomes '+'.
                connection.addRequestProperty("registration-surname", URLEncoder.encode(surnameField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-name", URLEncoder.encode(nameField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-patronymic", URLEncoder.encode(patronymicField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-dateOfBirth", URLEncoder.encode(dateOfBirthField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-contactPhoneNumber", URLEncoder.encode(contactPhoneField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-residentialAddress", URLEncoder.encode(addressField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-serial", URLEncoder.encode(serialField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-number", URLEncoder.encode(numberField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-issuedBy", URLEncoder.encode(issuedByField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-whenIssued", URLEncoder.encode(whenIssuedField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-departmentCode", URLEncoder.encode(departmentCodeField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-stateTheNumber", URLEncoder.encode(stateNumberField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-brand", URLEncoder.encode(brandField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-color", URLEncoder.encode(colorField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-drvSertify", URLEncoder.encode(rightsField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-resolutionNumber", URLEncoder.encode(resolutionNumberField.getText().toString(), "UTF-8"));
                connection.addRequestProperty("registration-resolutionEndDate", URLEncoder.encode(resolutionEndDateField.getText().toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The timeouts must be set here, before the worker calls getResponseCode, which is
            // what opens the connection: 5 s to connect and 15 s per read.
            connection.setReadTimeout(15000); // setting read timeout to 15 sec
            connection.setConnectTimeout(5000);
            // The request goes out on its own thread: the platform refuses network use on the main
            // thread. show() puts the answer back on the main thread.
            final HttpURLConnection request = connection;
            // connection is reassigned above and so cannot be captured by the anonymous Runnable,
            // which is why the final copy request is used inside it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This call sends the request with the headers set on the main thread,
                        // using the connection's default GET method.
                        int responseCode = request.getResponseCode();
                        // 200, 301 and 302 count as success, and their body is read.
                        if (responseCode == 200 || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                                || responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                            InputStream inputStream = null;
                            try {
                                inputStream = request.getInputStream();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Rethrown so the outer catch shows the failure message, and
                                // finally still disconnects.
                                throw e;
                            }
                            InputStreamReader reader = null;
                            try {
                                reader = new InputStreamReader(inputStream, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // The reply is read as UTF-8 in 256-char chunks.
                            char[] buffer = new char[256];
                            StringBuilder stringBuilder = new StringBuilder();
                            int rc;
                            try {
                                while ((rc = reader.read(buffer)) != -1)
                                    stringBuilder.append(buffer, 0, rc);
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw e;
                            }
                            // An empty reply shows no toast at all.
                            if(stringBuilder.length()!=0){
                                show(stringBuilder.toString());
                             }
                        }else {
                            // Any other status shows the fixed failure message without reading the
                            // body.
                            show("Что-то пошло не так - данные регистрации не отправлены");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        show("Что-то пошло не так - данные регистрации не отправлены");
                    } finally {
                        // Runs on every path, so the connection is released whether the request
                        // succeeded, failed or threw.
                        request.disconnect();
                    }
                }
            }).start();
        }
    }

    /**
     * Can be called from any thread: runOnUiThread posts the toast to the UI thread, because the
     * worker thread cannot show it directly.
     */
    private void show(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(registration.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or those lookups return
        // null.
        setContentView(R.layout.activity_registration);
        // A missing extra leaves 0.
        screenDiagonal = getIntent().getIntExtra("mDiagonal", 0);

        makeRegistrationButton = ((Button) findViewById(R.id.but_makeRegistration));
        makeRegistrationButton.setOnClickListener(this);
        makeRegistrationButton.setOnTouchListener(AppUtils.getTouchListener(this));

        // Filter contract: returning null keeps the typed text as it is, and returning other text
        // replaces source[start,end). Each character is tested on its own against the allowed set
        // of space, Russian letters in both cases including Ё, and hyphen.
        InputFilter filterNameAndSurname = new InputFilter () {
            @Override
            public CharSequence filter(CharSequence source , int start, int end, Spanned dest , int dstart, int dend) {
                StringBuilder builder = new StringBuilder(end-start);
                boolean keepOriginal = true;
                for (int i = start; i < end; i++) {
                    String r = String.valueOf(source.charAt(i));
                    Pattern p = Pattern.compile("[ йцукенгшщзхъфывапролджэячсмитьбюёЁЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮ-]*");
                    Matcher  matcher = p.matcher( r );
                    // Accepted characters are copied, and any rejected one marks that a
                    // replacement is needed. Example: entering "Ан1на" keeps "Анна", while a lone
                    // Latin "A" becomes empty, so nothing is inserted.
                    if ( matcher.matches() )
                        builder.append(r);
                    else
                        keepOriginal = false;
                }
                // Nothing was rejected, so null tells the framework to keep the input unchanged.
                if (keepOriginal) {
                    return null;
                }
                else {
                    // Spanned input gets its spans copied onto the filtered text so its formatting
                    // is kept; plain input is returned as the builder itself.
                    if (source instanceof Spanned) {
                        SpannableString filteredString = new SpannableString(builder);
                        TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, filteredString, 0);

                        return filteredString;
                    } else {
                        return builder;
                    }
                }
            }
        };

        surnameField = (EditText) findViewById(R.id.surname);
        // The same filter instance serves surname, name and patronymic; the other fields accept
        // any input.
        surnameField.setFilters(new InputFilter[]{filterNameAndSurname});
        nameField = (EditText) findViewById(R.id.name);
        nameField.setFilters(new InputFilter[]{filterNameAndSurname});
        patronymicField = (EditText) findViewById(R.id.patronymic);
        patronymicField.setFilters(new InputFilter[]{filterNameAndSurname});
        dateOfBirthField = (EditText) findViewById(R.id.dateOfBirth);
        contactPhoneField = (EditText) findViewById(R.id.contactPhoneNumber);
        addressField = (EditText) findViewById(R.id.residentialAddress);
        serialField = (EditText) findViewById(R.id.serial);
        numberField = (EditText) findViewById(R.id.number);
        issuedByField = (EditText) findViewById(R.id.issuedBy);
        whenIssuedField = (EditText) findViewById(R.id.whenIssued);
        departmentCodeField = (EditText) findViewById(R.id.departmentCode);
        stateNumberField = (EditText) findViewById(R.id.stateTheNumber);
        brandField = (EditText) findViewById(R.id.brand);
        colorField = (EditText) findViewById(R.id.color);
        rightsField = (EditText) findViewById(R.id.rights);
        resolutionNumberField = (EditText) findViewById(R.id.resolutionNumber);
        resolutionEndDateField = (EditText) findViewById(R.id.resolutionEndDate);
    }
}
