package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.Chapter;
import com.taldezo.erpandroidapp.ui.dlp.DlpContentActivity;
import com.taldezo.erpandroidapp.ui.doubts.RaiseDoubtActivity;
import com.taldezo.erpandroidapp.ui.questionBank.QSolvedActivity;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Chapter list whose click target depends on type: 2 opens RaiseDoubtActivity, 3 opens
 * QSolvedActivity, and anything else opens DlpContentActivity.
 */
public class DlpChaptersAdapter extends RecyclerView.Adapter<DlpChaptersAdapter.ChaptersViewHolder> {
    private List<Chapter> mDataset;
    private Integer selectedPackage;
    private int type;
    private String selectedSubject;
    private String access;

    /**
     * The setters' values are read when a row is clicked, not when it is bound. Changing them
     * affects later clicks on rows already shown.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setSelectedPackage(Integer selectedPackage) {
        this.selectedPackage = selectedPackage;
    }

    public void setSelectedSubject(String selectedSubject) {
        this.selectedSubject = selectedSubject;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public DlpChaptersAdapter(List<Chapter> myDataset) {
        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ChaptersViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
        // create a new view
        Context ctx = parent.getContext();
        View v = LayoutInflater.from(ctx)
                .inflate(R.layout.chapter_item, parent, false);

        return new ChaptersViewHolder(v, ctx);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ChaptersViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Chapter chapter = mDataset.get(position);
        holder.bind(chapter);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(holder.ctx, DlpContentActivity.class);

                if (type == 2) {
                    i = new Intent(holder.ctx, RaiseDoubtActivity.class);
                } else if (type == 3) {
                    i = new Intent(holder.ctx, QSolvedActivity.class);
                    // "selectedQbank" is sent only for type 3.
                    i.putExtra("selectedQbank", access);
                }
                i.putExtra("selectedChapter", chapter.getChapterId());
                i.putExtra("selectedPackage", selectedPackage);
                i.putExtra("selectedChapterName", chapter.getChapterName());
                // selectedSubject is passed only for types 2 and 3. DlpContentActivity never
                // receives it.
                if (type == 2 || type == 3) {
                    i.putExtra("selectedSubject", selectedSubject);
                }
                holder.ctx.startActivity(i);

            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null dataset counts as an empty list.
        if (mDataset == null)
            return 0;
        return mDataset.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ChaptersViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        private TextView noOfQuestions;
        private Context ctx;

        /**
         * ctx is the parent's context at creation and is used to start the click target's
         * activity.
         */
        public ChaptersViewHolder(View v, Context ctx) {
            super(v);
            title = v.findViewById(R.id.classroomNameTextView);
            noOfQuestions = v.findViewById(R.id.no_of_questions_chapter);
            this.ctx = ctx;
        }

        /**
         * Same Latin-1 to UTF-8 re-decoding and double HTML parse as the other adapters. The
         * chapter name must be non-null.
         */
        private void bind(Chapter chapter) {
            String chapterName = "";
            try {
                chapterName = new String(chapter.getChapterName().getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Spanned spanned = Html.fromHtml(chapterName);
            title.setText(Html.fromHtml(spanned.toString()));
            // A null count hides the label; a count of 12 shows "12 questions".
            if (chapter.getQuestionsCount() != null) {
                noOfQuestions.setText(chapter.getQuestionsCount() + " questions");
                noOfQuestions.setVisibility(View.VISIBLE);

            } else
                noOfQuestions.setVisibility(View.GONE);
        }
    }

}
