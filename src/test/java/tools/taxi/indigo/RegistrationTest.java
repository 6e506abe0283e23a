package tools.taxi.indigo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private HttpStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startHttpStandIn(RuntimeEnvironment.getApplication(), "registrationUrl", "/tryregistrationdriver");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private registration openForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.registrationButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The screen diagonal held by MainActivity must travel as the "mDiagonal" extra; 0 is what
        // getIntExtra returns when the extra is absent.
        assertEquals(MainActivity.screenDiagonal, intent.getIntExtra("mDiagonal", 0));
        return Robolectric.buildActivity(registration.class, intent).setup().get();
    }

    private static void fill(registration form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void filledFormReachesServerAndAnswerShows() throws Exception {
        registration form = openForm();
        fill(form, R.id.surname, "Иванов");
        fill(form, R.id.name, "Пётр");
        fill(form, R.id.contactPhoneNumber, "+7 900 123-45-67");
        fill(form, R.id.residentialAddress, "ул. Ленина, 1");
        fill(form, R.id.brand, "Лада");
        fill(form, R.id.resolutionEndDate, "01.01.2030");
        // Counting toasts before the click lets the wait below tell the answer's toast apart from
        // any shown earlier.
        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.but_makeRegistration).performClick();
        TestSupport.await(() -> ShadowToast.shownToastCount() > toasts);

        Map<String, String> got = server.registrations.get(0);
        assertEquals("Иванов", got.get("surname"));
        assertEquals("Пётр", got.get("name"));
        assertEquals("+7 900 123-45-67", got.get("contactphonenumber"));
        assertEquals("ул. Ленина, 1", got.get("residentialaddress"));
        assertEquals("Лада", got.get("brand"));
        assertEquals("01.01.2030", got.get("resolutionenddate"));
        // A field left untouched is still sent, as an empty string, so all 17 fields arrive though
        // only six were filled.
        assertEquals("", got.get("drvsertify"));
        assertEquals(17, got.size());
        assertEquals("Заявка принята: Иванов Пётр, тел. +7 900 123-45-67", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void namesKeepCyrillicOnlyAndRefusedFormShowsError() throws Exception {
        registration form = openForm();
        fill(form, R.id.surname, "Ivanov Сидоров-2");
        fill(form, R.id.name, "Анна");
        fill(form, R.id.dateOfBirth, "1990-01-01");
        // The surname field dropped the Latin letters and the digit of "Ivanov Сидоров-2", keeping
        // the space, the Cyrillic letters and the hyphen; the date field kept its text as typed.
        assertEquals(" Сидоров-", ((EditText) form.findViewById(R.id.surname)).getText().toString());
        assertEquals("1990-01-01", ((EditText) form.findViewById(R.id.dateOfBirth)).getText().toString());

        int toasts = ShadowToast.shownToastCount();
        form.findViewById(R.id.but_makeRegistration).performClick();
        TestSupport.await(() -> ShadowToast.shownToastCount() > toasts);
        // The form was still sent once, and the toast that followed carries the failure message.
        assertEquals(1, server.registrations.size());
        assertEquals("Что-то пошло не так - данные регистрации не отправлены", ShadowToast.getTextOfLatestToast());
    }
}
