/*
 * Lists institutes as question bank rows, each with a name and an optional logo, and opens
 * QSubjectActivity for the row that is tapped. onBindViewHolder has the holder fill the row, then
 * sets a click listener. That listener passes the institute's id, or its status when the id is
 * null, under the selectedQbank extra. The holder keeps the parent's context to start that
 * activity.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.ui.questionBank.QSubjectActivity;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class QBankAdapter extends RecyclerView.Adapter<QBankAdapter.QuestionBankViewHolder> {

    private List<EDOInstitute> mDataset;
    private Activity activity;
    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public QBankAdapter(final List<EDOInstitute> mDataset) {
        this.mDataset = mDataset;

    }

    @NonNull
    @Override
    public QuestionBankViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int position) {
           Context context = viewGroup.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.question_bank_item, viewGroup, false);
        return new QuestionBankViewHolder(v,context);
    }

    @Override
    public void onBindViewHolder(@NonNull final QuestionBankViewHolder holder, final int position) {
        final EDOInstitute source = mDataset.get(position);
        holder.bind(source);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("qbank source clicked "+source.getId());
                // holder.ctx is the parent view's context, taken when the holder was created.
                Intent intent=new Intent(holder.ctx, QSubjectActivity.class);
                // Falling back to the status means the selectedQbank key is set on every click,
                // whether or not the institute has an id.
                if(source.getId()==null)
                {
                    intent.putExtra("selectedQbank",source.getStatus());
                }
                else {
                    intent.putExtra("selectedQbank",source.getId());
                    System.out.println("qbank source setup as "+source.getId()+" with key selectedQbank");
                }

                holder.ctx.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (mDataset == null) {
            return 0;
        }
        return mDataset.size();
    }

    public static class QuestionBankViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView logo;

        private TextView classroomName;
        private Context ctx;
        public QuestionBankViewHolder(View v,Context ctx) {
            super(v);
            title = v.findViewById(R.id.subjectNameTextView);
            logo = v.findViewById(R.id.subjectIconImageView);
            classroomName = v.findViewById(R.id.subjectClassroomTextView);
            this.ctx = ctx;
        }

        private void bind(EDOInstitute institute) {
            String str = "";
            try {
                // Reinterprets the name's characters as ISO-8859-1 bytes and decodes them as
                // UTF-8, undoing UTF-8 text that was read as Latin-1; if this fails, str stays
                // empty.
                str = new String(institute.getName().getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The double parse first unescapes entities like "&lt;i&gt;", then renders the
            // resulting markup.
            Spanned spanned = Html.fromHtml(str);
            this.title.setText(Html.fromHtml(spanned.toString()));
            // Hidden first so a recycled row with no logo URL does not show another institute's
            // logo; Picasso loads the URL into the view only when one is present.
            this.logo.setVisibility(View.GONE);
            if(!TextUtils.isEmpty(institute.getLogoUrl())){
                Picasso.get().load(institute.getLogoUrl()).into(this.logo);
                this.logo.setVisibility(View.VISIBLE);
            }
        }
    }
}
