/*
 * Shows a question's uploaded answer images, each loaded with Picasso. In "result" display mode it
 * shows the corrected image instead, with its marks when they are present. updateItems merges a
 * newly fetched list into the current one and matches files by id so that none are added twice,
 * then redraws every row. The constructor keeps the given list reference, and the merge adds to
 * that same list.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.EdoAnswerFile;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SubjectiveAnswersAdapter extends RecyclerView.Adapter<SubjectiveAnswersAdapter.SubjectiveAnswerHolder> {

    private List<EdoAnswerFile> mDataset;
    private int type;
    private Integer selectedPackage;
    /**
     * Only the value "result" switches rows to the correction view; null or any other value shows
     * the plain answer images.
     */
    private String displayType;

    public void setType(int type) {
        this.type = type;
    }

    public void setSelectedPackage(Integer selectedPackage) {
        this.selectedPackage = selectedPackage;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public static class SubjectiveAnswerHolder extends RecyclerView.ViewHolder {

        public TextView marks;
        private ImageView answerImage;
        private Context ctx;

        public SubjectiveAnswerHolder(View itemView, Context ctx) {
            super(itemView);
            marks = itemView.findViewById(R.id.subjectiveAnswerMarksTextView);
            answerImage = itemView.findViewById(R.id.subjectiveAnswerImageView);
            this.ctx = ctx;
        }

        private void bind(EdoAnswerFile examAnswerFile) {
            // Picasso loads the image asynchronously into the view; the marks label is handled in
            // onBindViewHolder.
            Picasso.get().load(examAnswerFile.getFileUrl()).into(answerImage);
        }
    }

    /**
     * If the current list is null or empty, the incoming list is adopted as is. Otherwise only
     * files whose id is not already present are appended in place. For example, existing ids 1 and
     * 2 merged with incoming ids 2 and 3 add only 3. In that branch the incoming list must be
     * non-null.
     */
    public void updateItems(List<EdoAnswerFile> answerFileList) {
        if(mDataset == null || mDataset.size() == 0) {
            this.mDataset = answerFileList;
            this.notifyDataSetChanged();

        } else {
            for (EdoAnswerFile file : answerFileList) {
                boolean found = false;
                for (EdoAnswerFile existingFile : mDataset) {
                    // intValue compares the numbers rather than Integer object identity; a file
                    // with a null id never matches, so it is always appended.
                    if (existingFile.getId() != null && file.getId() != null && existingFile.getId().intValue() == file.getId().intValue()) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    mDataset.add(file);
                }
            }
            this.notifyDataSetChanged();
            System.out.println("Updated answer files ..");
        }
    }

    public SubjectiveAnswersAdapter(List<EdoAnswerFile> examList) {
        this.mDataset = examList;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public SubjectiveAnswersAdapter.SubjectiveAnswerHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // inflate the custom layout
        View assignmentView = inflater.inflate(R.layout.subjective_answer_item, parent, false);

        return new SubjectiveAnswersAdapter.SubjectiveAnswerHolder(assignmentView, context);
    }

    @Override
    public void onBindViewHolder(SubjectiveAnswersAdapter.SubjectiveAnswerHolder holder, int position) {
        EdoAnswerFile examAnswerFile = mDataset.get(position);
        holder.bind(examAnswerFile);
        // Marks another answer showed on this holder are hidden unless this one has them.
        holder.marks.setVisibility(View.GONE);
        if (displayType != null && displayType.equals("result") && examAnswerFile.getCorrectionUrl() != null) {
            // This second load targets the same ImageView, and Picasso replaces the earlier
            // request for that view, so the corrected image is the one shown.
            Picasso.get().load(examAnswerFile.getCorrectionUrl()).into(holder.answerImage);
            if (examAnswerFile.getCorrectionMarks() != null) {
                holder.marks.setText("Marks : " + examAnswerFile.getCorrectionMarks());
                holder.marks.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {

        // A null dataset gives zero rows.
        return mDataset == null ? 0 : mDataset.size();
    }

}
