/*
 * Robolectric tests for the fees screen, reached from the dashboard's fees card through CoreJobs.
 * One test checks, for S1001, that three fee rows are shown as paid, overdue and due, and that Pay
 * Now opens a web page. The other checks the message shown to a student with no fees.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.CoreJobs.openCard;
import static com.taldezo.erpandroidapp.CoreJobs.rows;
import static com.taldezo.erpandroidapp.CoreJobs.text;
import static com.taldezo.erpandroidapp.CoreJobs.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldezo.erpandroidapp.ui.fees.FeesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Fees from the dashboard card: paid, due and overdue fees, Pay Now, the empty state. */
@RunWith(RobolectricTestRunner.class)
public class FeesJobsTest {

    private static View openFees(String rollNo, String password) {
        // `openCard` logs in and taps the fees card; `requireView` fails at once if the fragment
        // has no view.
        View screen = openCard(rollNo, password, R.id.img_fees, FeesFragment.class).requireView();
        // The rows load in the background while the progress bar shows. Its hiding marks the end
        // of loading.
        Waits.until("the fees", () -> !visible(screen, R.id.fees_progressBar));
        return screen;
    }

    private static int icon(View row) {
        // The status icon is identified by the drawable resource Robolectric recorded when the
        // image was set.
        return shadowOf(((ImageView) row.findViewById(R.id.fees_status_img)).getDrawable()).getCreatedFromResId();
    }

    private static int dueDateColour(View row) {
        return ((TextView) row.findViewById(R.id.fees_due_date)).getCurrentTextColor();
    }

    @Test
    public void paidDueAndOverdueFeesAndPayNowOpensThePaymentPage() {
        View screen = openFees("S1001", "pass1001");
        List<View> rows = rows(screen.findViewById(R.id.rcv_fees));
        // Rows follow the order of the stored fees: paid, then overdue, then due.
        assertEquals(3, rows.size());
        View paid = rows.get(0);
        assertEquals("Term 1 tuition", text(paid, R.id.examNameTextView));
        assertEquals("₹ 15000", text(paid, R.id.fees_amount));
        assertEquals(R.drawable.check, icon(paid));
        // A paid fee offers no Pay Now.
        assertFalse(visible(paid, R.id.fees_pay_now));
        View overdue = rows.get(1);
        // The due date shows as month and day only.
        assertEquals("Oct 15", text(overdue, R.id.fees_due_date));
        assertEquals("₹ 10000", text(overdue, R.id.fees_amount));
        assertEquals(R.drawable.exclamation_mark, icon(overdue));
        // An overdue date takes the `question_visited` colour and a due one `black_overlay`. The
        // colour alone tells the two unpaid rows apart.
        assertEquals(ContextCompat.getColor(screen.getContext(), R.color.question_visited), dueDateColour(overdue));
        View due = rows.get(2);
        assertEquals("Board exam fee", text(due, R.id.examNameTextView));
        assertEquals("₹ 1200", text(due, R.id.fees_amount));
        assertEquals(ContextCompat.getColor(screen.getContext(), R.color.black_overlay), dueDateColour(due));
        assertTrue(visible(due, R.id.fees_pay_now));

        // Pay Now on the overdue row opens the payment page for that fee.
        overdue.findViewById(R.id.fees_pay_now).performClick();
        Intent pay = shadowOf((DrawerActivity) screen.getContext()).getNextStartedActivity();
        // The page opens in a browser through ACTION_VIEW, with the fee's public id in the query.
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://test.payments.example/student_payment.php?public_id=fee-1001-t2", pay.getDataString());
    }

    @Test
    public void studentWithoutFeesSeesTheMessage() {
        View screen = openFees("S1701", "pass1701");
        assertEquals("No Fees related data found for your profile. Kindly contact your institute to know more",
                text(screen, R.id.fees_tv));
        // The list is hidden and only the message shows.
        assertFalse(visible(screen, R.id.rcv_fees));
    }
}
