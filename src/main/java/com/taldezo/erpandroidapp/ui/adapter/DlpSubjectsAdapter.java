/*
 * Lists subjects in a RecyclerView and routes a tap on a subject to the next screen. The chosen
 * screen depends on type, which is set through the setters before the list is tapped. Type 2 opens
 * chapter selection, started for a result through the activity when one is set. Type 3 opens
 * question-bank chapters with the access string. Any other type opens the content chapters.
 * SubjectViewHolder.bind fills each row with the re-decoded subject and classroom names and the
 * subject's icon.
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

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.EdoSubject;
import com.taldezo.erpandroidapp.ui.dlp.DlpChaptersActivity;
import com.taldezo.erpandroidapp.ui.doubts.ChooseChapterActivity;
import com.taldezo.erpandroidapp.ui.questionBank.QChaptersActivity;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class DlpSubjectsAdapter extends RecyclerView.Adapter<DlpSubjectsAdapter.SubjectViewHolder> {
    private List<EdoSubject> mDataset;
    private Integer selectedPackage;
    private String selectedPackageName;
    /**
     * Only 2 and 3 pick another screen; the default 0 and every other value lead to
     * DlpChaptersActivity.
     */
    private int type;
    /**
     * Read only for type 2, so that the chosen chapter comes back through onActivityResult.
     */
    private Activity activity;
    /**
     * Passed on as "selectedQbank", but only when type is 3.
     */
    private String access;

    public void setType(int type) {
        this.type = type;
    }

    public void setSelectedPackage(Integer selectedPackage) {
        this.selectedPackage = selectedPackage;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setSelectedPackageName(String selectedPackageName) {
        this.selectedPackageName = selectedPackageName;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public DlpSubjectsAdapter(List<EdoSubject> myDataset) {
        // The list may be null, in which case getItemCount reports no rows.
        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent,
                                                int viewType) {
        // create a new view
        Context ctx = parent.getContext();
        View v = LayoutInflater.from(ctx)
                .inflate(R.layout.dlp_subject_item, parent, false);

        // The holder keeps the parent's context so the click handler can start activities from it.
        return new SubjectViewHolder(v, ctx);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        EdoSubject subject = mDataset.get(position);
        // Holders are recycled, so the listener is replaced on every bind and captures the subject
        // for this position.
        holder.bind(subject);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                System.out.println("subject clicked ");
                Intent i = new Intent(holder.ctx, DlpChaptersActivity.class);
                if (type == 2) {
                    i = new Intent(holder.ctx, ChooseChapterActivity.class);
                } else if (type == 3) {
                    i = new Intent(holder.ctx, QChaptersActivity.class);
                    i.putExtra("selectedQbank", access);
                }
                i.putExtra("selectedSubject", subject.getId());
                // The package extra comes from the subject's classroom id, not from the
                // selectedPackage field.
                i.putExtra("selectedPackage", subject.getClassroomId());
                i.putExtra("selectedSubjectName", subject.getSubjectName());
                if (type == 2 || type == 3) {
                    // For types 2 and 3 this overwrites the id put above under the same key, so
                    // those screens receive the whole subject as a JSON string.
                    i.putExtra("selectedSubject", Utils.convertToJson(subject));
                }
                // Request code 11 is delivered to the activity's onActivityResult. With type 2 and
                // no activity set, the screen starts normally and no result is returned.
                if (type == 2 && activity != null)
                    activity.startActivityForResult(i, 11);
                else {
                    System.out.println("subject not clicked ");
                    holder.ctx.startActivity(i);
                }
            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        if (mDataset == null)
            return 0;
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class SubjectViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView subjectIcon;
        private TextView classroomName;
        private Context ctx;

        public SubjectViewHolder(View v, Context ctx) {
            super(v);
            title = v.findViewById(R.id.subjectNameTextView);
            subjectIcon = v.findViewById(R.id.subjectIconImageView);
             classroomName = v.findViewById(R.id.subjectClassroomTextView);
            this.ctx = ctx;
        }

        private void bind(EdoSubject subject) {
            String subjectName = "";
            String className= "";
            try {
                // Each char becomes one Latin-1 byte and the bytes are read again as UTF-8, so
                // "Ã©" becomes "é".
                subjectName  = new String(subject.getSubjectName ().getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Spanned spanned = Html.fromHtml(subjectName);
            title.setText(Html.fromHtml(spanned.toString()));
            // With no icon URL, the recycled ImageView is left as it was.
            if (!TextUtils.isEmpty(subject.getIconUrl()))
                Picasso.get().load(subject.getIconUrl()).into(subjectIcon);

            // Catching every Exception also covers a null classroom name, which leaves className
            // empty and the label blank.
            try {
                className = new String(subject.getClassroomName().getBytes("ISO-8859-1"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Spanned spanned1 = Html.fromHtml(className);

            // As with the title, the name is parsed twice so that escaped markup such as
            // "&lt;b&gt;" renders as formatting.
            classroomName.setText(Html.fromHtml(spanned1.toString()));

        }
    }
}
