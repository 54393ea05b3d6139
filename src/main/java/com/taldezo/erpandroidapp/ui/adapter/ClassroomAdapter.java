/*
 * Lists packages or sessions by name and, on tap, opens one of two screens depending on the mode
 * set through setType. In mode 1 the tapped row is treated as a session, and the intent pairs its
 * id and name with the package id and name given earlier through setSelectedPackage and
 * setSelectedPackageName. In any other mode the tapped row itself is sent as the package to
 * LiveSessionsActivity. The listeners read these fields at click time, so the setters must be
 * called before rows are tapped.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.EDOPackage;
import com.taldezo.erpandroidapp.ui.live.LiveActivity;
import com.taldezo.erpandroidapp.ui.live.LiveSessionsActivity;

import java.util.List;

public class ClassroomAdapter extends RecyclerView.Adapter<ClassroomAdapter.ClassroomViewHolder> {
    private List<EDOPackage> mDataset;
    private String access;
    private Integer selectedPackage;
    private String selectedPackageName;

    /**
     * Defaults to 0, so without a call to setType every tap opens LiveSessionsActivity.
     */
    private int type;


    public void setType(int type) {
        this.type = type;
    }

    public void setSelectedPackage(Integer selectedPackage) {
        this.selectedPackage = selectedPackage;
    }

    public void setSelectedPackageName(String selectedPackageName) {
        this.selectedPackageName = selectedPackageName;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public ClassroomAdapter(List<EDOPackage> mDataset) {
        this.mDataset = mDataset;
    }

    @Override
    public ClassroomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.classroom_item, parent, false);
        return new ClassroomViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(ClassroomViewHolder holder, int position) {
        final EDOPackage classroom = mDataset.get(position);
        holder.bind(classroom);

        // A new listener is set on each bind, replacing the one from the row's previous item, and
        // it reads type and the selected package fields when clicked rather than when bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 1) {
                    Intent intent = new Intent(holder.ctx, LiveActivity.class);
                    intent.putExtra("selectedPackage", selectedPackage);
                    intent.putExtra("selectedSession", classroom.getId());
                    intent.putExtra("sessionName", classroom.getName());
                    intent.putExtra("packageName", selectedPackageName);
                    holder.ctx.startActivity(intent);

                } else {
                    // Here the row's own id and name become selectedPackage and packageName, which
                    // the mode-1 branch takes from the setters instead.
                    Intent intent = new Intent(holder.ctx, LiveSessionsActivity.class);
                    intent.putExtra("packageName", classroom.getName());
                    intent.putExtra("selectedPackage", classroom.getId());
                    holder.ctx.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mDataset == null) {
            return 0;
        } else {
            return mDataset.size();
        }
    }


    public static class ClassroomViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        private Context ctx;

        public ClassroomViewHolder(View itemView, Context ctx) {
            super(itemView);
            title = itemView.findViewById(R.id.classroomNameTextView);
            this.ctx = ctx;
        }

        /**
         * Only the name is shown; ids are read from the item inside the click listener.
         */
        private void bind(EDOPackage edop) {
            title.setText(edop.getName());
        }
    }
}
