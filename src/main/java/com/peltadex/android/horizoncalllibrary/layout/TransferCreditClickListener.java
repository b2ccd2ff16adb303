/*
 * A click picks the target, preferring owner.selectedNumber over owner.getSelectedNumber(), and
 * shows a dialog with a decimal-number field. OK converts the amount to cents and starts
 * CreditTransfer. CreditTransfer raises Session.creditTransferActive and notifies UiHandler, asks
 * MessagingClient to make the transfer, then clears the flag and notifies again. It returns a
 * message that onPostExecute shows as a toast.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.peltadex.android.horizoncalllibrary.Messages;
import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.voicecall.CallAsyncTask;
import com.peltadex.android.horizoncalllibrary.voicecall.MessagingClient;

import java.io.IOException;

/**
 * Asks for an amount and transfers that much of this user's credit to the picked number.
 */
public class TransferCreditClickListener implements View.OnClickListener {

    private final ViewContactActivity owner;
    private final Activity context;

    public TransferCreditClickListener(ViewContactActivity owner, Activity context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        final String target = owner.selectedNumber != null ? owner.selectedNumber : owner.getSelectedNumber();
        // An empty target opens no dialog.
        if (target.isEmpty()) {
            return;
        }
        final EditText amount = new EditText(context);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AlertDialog.Builder(context).setTitle(R.string.Text_TransferCredit).setMessage(target).setView(amount)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Example: "2.5" gives 250 cents, with rounding absorbing the double's
                            // binary error. An empty or non-numeric field throws
                            // NumberFormatException and only shows the invalid-amount toast.
                            long cents = Math.round(Double.parseDouble(amount.getText().toString()) * 100);
                            // The typed text, not the cents, goes into the success message.
                            new CreditTransfer(context, target, amount.getText().toString(), cents).start();
                        } catch (NumberFormatException e) {
                            Toast.makeText(context, Messages.invalidAmount, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Sends the transfer to the messaging server; the screen shows the transfer row meanwhile. */
    private static class CreditTransfer extends CallAsyncTask {

        private final Activity context;
        private final String target;
        private final String amount;
        private final long cents;

        CreditTransfer(Activity context, String target, String amount, long cents) {
            this.context = context;
            this.target = target;
            this.amount = amount;
            this.cents = cents;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Set and announced before the request, so the screen shows the transfer row while the
            // request runs.
            Session.creditTransferActive = true;
            ViewContactActivity.uiHandler.sendEmptyMessage(UiHandler.CREDIT_TRANSFER_CHANGED);
            try {
                // Parsing the normalised number as a long drops leading zeros, so "0049" is sent
                // as "49". A value that is not a long fails the same way an I/O error does, with
                // the failure message.
                MessagingClient.transferCredit(String.valueOf(Long.parseLong(Session.normaliseNumber(target))), cents);
                return String.format(Messages.creditTransferDone, amount, target);
            } catch (IOException | NumberFormatException e) {
                return Messages.creditTransferFailed + e.getMessage();
            } finally {
                // finally clears the flag and notifies on success and failure alike.
                Session.creditTransferActive = false;
                ViewContactActivity.uiHandler.sendEmptyMessage(UiHandler.CREDIT_TRANSFER_CHANGED);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            Toast.makeText(context, (String) result, Toast.LENGTH_LONG).show();
        }
    }
}
