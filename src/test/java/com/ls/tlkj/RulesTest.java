/*
 * Robolectric checks of two display rules, run against the stub server whose shared `server.state`
 * the tests edit under its lock. `unpaidDigits` leaves one unpaid fee in that state, opens the
 * bill screen and reads the seven digit boxes. The date test drives the visitor screen's date
 * picker. Both tests log in first, because the screens ask the server for that user's data.
 */
package com.ls.tlkj;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ls.tlkj.ui.activity.GuestActivity;
import com.ls.tlkj.ui.activity.HomeActivity;
import com.ls.tlkj.ui.activity.PaymentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import tlkjserver.State;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the screens rest on, beyond the paths the other tests take.
 */
public class RulesTest extends AppTestBase {

    /**
     * Removes every unpaid fee and adds one of `amount`, so the unpaid total the bill screen shows
     * is exactly `amount`. It then returns the seven box texts joined left to right.
     */
    private String unpaidDigits(HomeActivity home, double amount) {
        // Holds the same lock as the other tests that touch the state, so the fee list is not
        // changed while the server is reading it.
        synchronized (server.state) {
            server.state.fees.removeIf(f -> !f.paid);
            State.Fee fee = new State.Fee();
            // The id comes from the amount, so the fees added by successive calls in one test
            // never share an id.
            fee.id = "f" + amount;
            fee.uid = "13800000001";
            fee.xmid = "12";
            fee.typeid = "1";
            fee.title = "物业费";
            fee.logdt = "2025-05-01 00:00:00";
            fee.fee = amount;
            server.state.fees.add(fee);
        }
        PaymentActivity pay = launch(new Intent(home, PaymentActivity.class).putExtra("title", "我的账单"));
        int[] boxes = {R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6, R.id.number7};
        // The fee lists are asked for after the fee types, by then the total has come back.
        waitFor(() -> pay.findViewById(R.id.list_view) != null
                && ((ListView) pay.findViewById(R.id.list_view)).getAdapter() != null
                && ((ListView) pay.findViewById(R.id.list_view)).getAdapter().getCount() > 1);
        StringBuilder digits = new StringBuilder();
        for (int id : boxes) {
            digits.append(((TextView) pay.findViewById(id)).getText());
        }
        return digits.toString();
    }

    @Test
    public void unpaidTotalFillsTheSevenBoxesFromTheRightAndOneTooLongIsNotShown() {
        HomeActivity home = logIn("13800000001", "123456");
        // Reading the digits as cents: 5 becomes 500, padded on the left to "0000500". 12345.67
        // fills all seven boxes. 123456.78 needs eight digits, so no box is filled and all stay
        // "0".
        assertEquals("0000500", unpaidDigits(home, 5));
        assertEquals("1234567", unpaidDigits(home, 12345.67));
        assertEquals("0000000", unpaidDigits(home, 123456.78));
    }

    @Test
    public void visitDateIsWrittenAsEightDigitsWithOrWithoutPadding() {
        logIn("13800000001", "123456");
        GuestActivity guest = launch(new Intent(RuntimeEnvironment.getApplication(), GuestActivity.class)
                .putExtra("title", "访客到访").putExtra("kahao", "2015001300"));
        // `DatePickerDialog` months count from 0. {2025, 10, 15} is therefore 15 November and must
        // read "20251115", and {2026, 0, 3} is 3 January and must read "20260103", which shows
        // month and day padded to two digits.
        int[][] dates = {{2025, 10, 15}, {2026, 0, 3}};
        String[] written = {"20251115", "20260103"};
        for (int i = 0; i < dates.length; i++) {
            tap(guest, R.id.guest_time);
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(dates[i][0], dates[i][1], dates[i][2]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main looper so the date-set listener has written the field before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(written[i], ((TextView) guest.findViewById(R.id.guest_time)).getText().toString());
        }
    }
}
