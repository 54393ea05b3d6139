/*
 * Lists fee items with due date, title, amount and a status icon. A fee whose status is "Paid"
 * shows its full amount and a check icon. Any other fee shows the unpaid balance, marks the due
 * date when it has passed, and offers a Pay Now button. That button opens the payment web page for
 * the fee's public id in a browser. The context passed to the constructor is used for colours,
 * toasts and starting the browser activity.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudentFees;
import com.taldezo.erpandroidapp.util.Utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class FeesAdapter extends RecyclerView.Adapter<FeesAdapter.FeesViewHolder> {
    private List<EdoStudentFees> feesList;
    private Context context;

    public FeesAdapter(List<EdoStudentFees> feesList, Context context){
        this.feesList = feesList;
        this.context = context;
    }
    @NonNull
    @Override
    public FeesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fees_item, parent, false);
        return new FeesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FeesViewHolder holder, int position) {
        final EdoStudentFees edoStudentFees = feesList.get(position);
        holder.feesDueDate.setText(Utils.convertDate(edoStudentFees.getDueDate(), "MMM dd"));
        holder.feesTitle.setText(edoStudentFees.getFeeTitle());
        String pendingAmount;
        // Only the exact string "Paid" counts as paid; every other status is treated as pending.
        // The status must be non-null for this comparison.
        if(edoStudentFees.getStatus().equals("Paid")) {
            // The amount is rounded to a whole number through a float, and halves round up.
            // Example: 1250.50 becomes 1251.
            pendingAmount = String.valueOf(Math.round(Float.parseFloat(String.valueOf(edoStudentFees.getAmount()))));
            holder.feesAmount.setText("₹ "+pendingAmount );
        }else {
            // The balance is amount minus paid amount. Example: 5000.00 − 1999.50 = 3000.50, which
            // is shown as "₹ 3001".
            BigDecimal amount = edoStudentFees.getAmount().subtract(edoStudentFees.getPaidAmount());
            pendingAmount = String.valueOf(Math.round(Float.parseFloat(String.valueOf(amount))));
            holder.feesAmount.setText("₹ "+pendingAmount);

            // A due date strictly before the current time uses the question_visited colour. A date
            // now or later uses black_overlay, and a null date also uses black_overlay.
            if(edoStudentFees.getDueDate() !=null && edoStudentFees.getDueDate().getTime() < new Date().getTime()){
                holder.feesDueDate.setTextColor(context.getResources().getColor(R.color.question_visited));
            }else {
                holder.feesDueDate.setTextColor(context.getResources().getColor(R.color.black_overlay));
            }

        }

        if(edoStudentFees.getStatus().equals("Paid")) {
            holder.feesStatus.setImageResource(R.drawable.check);
            // Tapping the status icon only shows a toast and writes a debug log line.
            holder.feesStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.createToast( context , "Fees Paid. Thank you!");
                    Log.d("TAG", "onClick: feestatus This Fee is paid");
                }
            });
            holder.payNow.setVisibility(View.GONE);
        }else {
            holder.feesStatus.setImageResource(R.drawable.exclamation_mark);
            holder.feesStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.createToast( context , "Fees Pending. We request to pay balance fees.");
                    Log.d("TAG", "onClick: feestatus This Fee is pending");
                }
            });
            holder.payNow.setVisibility(View.VISIBLE);
            // The page address is the fixed payment endpoint with the fee's public id appended as
            // the public_id query parameter.
            final String url = "https://test.payments.example/student_payment.php?public_id=" +edoStudentFees.getPublicId();
            holder.payNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets startActivity work even when the stored context is not an
                        // Activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                }
            });
        }


    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return feesList == null ? 0: feesList.size();
    }

    public class FeesViewHolder extends RecyclerView.ViewHolder{

        TextView feesDueDate , feesAmount, feesTitle ;
        ImageView feesStatus;
        Button payNow;
        public FeesViewHolder(@NonNull View itemView) {
            super(itemView);
            feesAmount = itemView.findViewById(R.id.fees_amount);
            feesDueDate = itemView.findViewById(R.id.fees_due_date);
            feesStatus = itemView.findViewById(R.id.fees_status_img);
            payNow = itemView.findViewById(R.id.fees_pay_now);
            feesTitle = itemView.findViewById(R.id.examNameTextView);
        }
    }
}
