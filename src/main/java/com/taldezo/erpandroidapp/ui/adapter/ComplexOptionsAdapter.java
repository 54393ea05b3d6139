/*
 * Selection lives in each ComplexOption's own selected flag, so it survives view recycling and is
 * seen by anything else holding those objects. The constructor also sets root on every top-level
 * option it receives. The background tint, set through changeBg, shows each option's state:
 * primary for roots, none for unselected non-roots and accent for selected ones.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.ComplexOption;
import com.taldezo.erpandroidapp.ui.classwork.ClassworkFragment;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows options as one flat list, with each root option followed directly by its match options.
 * Only non-root entries toggle selection on tap, and none in display-only mode.
 */
public class ComplexOptionsAdapter extends RecyclerView.Adapter<ComplexOptionsAdapter.ComplexOptionView> {
    private List<ComplexOption> list;
    private Activity activity;
    private Integer selectedItem;
    private ClassworkFragment fragment;
    private Integer currentQuestion;
    /**
     * When true, taps change nothing, but bound rows still show each option's selection through
     * its tint.
     */
    private boolean displayOnly;

    public void setCurrentQuestion(Integer currentQuestion) {
        this.currentQuestion = currentQuestion;
    }

    public void setDisplayOnly(boolean displayOnly) {
        this.displayOnly = displayOnly;
    }

    public void setFragment(ClassworkFragment fragment) {
        this.fragment = fragment;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * Flattens one level only: for input [A with matches a1, a2; B with none] the list becomes [A,
     * a1, a2, B]. Match options are added without touching their root flag, and a null input
     * leaves list null, which getItemCount reports as 0.
     */
    public ComplexOptionsAdapter(List<ComplexOption> data) {
        if (data != null) {
            this.list = new ArrayList<>();
            for (ComplexOption co : data) {
                // This changes the caller's own objects, marking them as root before they are
                // shown.
                co.setRoot(true);
                this.list.add(co);

                if (co.getMatchOptions() != null) {
                    for (ComplexOption inner : co.getMatchOptions()) {
                        this.list.add(inner);
                    }
                }
            }
        }
    }

    @Override
    public ComplexOptionView onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.question_number_item, parent, false);
        Context context = parent.getContext();
        return new ComplexOptionView(view, context);

    }

    @Override
    public void onBindViewHolder(final ComplexOptionView holder, final int position) {
        final ComplexOption option = list.get(position);
        holder.optionName.setText(Utils.toString(option.getOptionName(), null));

        // Root entries get the primary tint, others none. Selected is applied after, so its
        // accent tint wins when both hold.
        if (option.isRoot()) {
            changeBg(holder, false, R.color.colorPrimary);
        } else {
            changeBg(holder, true, R.color.colorPrimary);
        }

        if (option.isSelected()) {
            changeBg(holder, false, R.color.colorAccent);
        }

        // The listener captures this position's option, so each tap toggles the item bound now
        // rather than looking up a position index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on roots, and any tap in display-only mode, are ignored. After toggling, a
                // now unselected option has its tint cleared and a selected one gets the accent tint.
                if (!option.isRoot() && !displayOnly) {
                    // Flipping the option's own flag keeps the choice when the row is recycled or
                    // rebound, since onBindViewHolder reads isSelected again.
                    option.setSelected(!option.isSelected());
                    changeBg(holder, !option.isSelected(), R.color.colorAccent);
                }
            }
        });
    }

    /**
     * On Lollipop and later this sets or clears the text view's background tint. Below Lollipop
     * setBackgroundTintList is not available, so the background is always set to the accent
     * colour, and both reset and colorId are ignored.
     */
    private void changeBg(ComplexOptionView holder, boolean reset, int colorId) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (reset) {
                holder.optionName.setBackgroundTintList(null);
            } else
                holder.optionName.setBackgroundTintList(ColorStateList.valueOf(holder.ctx.getResources().getColor(colorId)));
        } else {
            holder.optionName.setBackgroundColor(holder.ctx.getResources().getColor(R.color.colorAccent));
        }
    }


    @Override
    public int getItemCount() {
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    public class ComplexOptionView extends RecyclerView.ViewHolder {
        TextView optionName;
        Context ctx;

        public ComplexOptionView(View itemView, Context context) {
            super(itemView);
            ctx = context;
            optionName = itemView.findViewById(R.id.questionNumberSmallTextView);
        }
    }

}
