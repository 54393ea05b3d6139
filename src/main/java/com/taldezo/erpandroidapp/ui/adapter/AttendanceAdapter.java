/*
 * Lists attendance days, each row showing its date as "MMM dd yyyy", a coloured rounded percentage
 * and a nested list of that day's sessions. onBindViewHolder builds a fresh ChildAttendanceAdapter
 * over the day's schedules on every bind, so a row's inner list always matches the AttendanceDay
 * it is bound to. The list passed to the constructor is held by reference and read on every bind
 * and count.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.Schedule;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.AttendanceViewHolder> {
    Date date;

    Schedule schedule = new Schedule();

    Context context;
    List<AttendanceDay> list = new ArrayList<>();
    List<Schedule> mList;

    public class AttendanceViewHolder extends RecyclerView.ViewHolder {
        TextView attendDate;
        TextView attendPercentage;
        RecyclerView childRcv;

        public AttendanceViewHolder(View itemView, final Context context){
            super(itemView);
            attendDate = itemView.findViewById(R.id.attendance_date);
            attendPercentage = itemView.findViewById(R.id.attend_percent);
            childRcv = itemView.findViewById(R.id.child_rcv);

        }
    }

    /**
     * The given list replaces the empty default; a null list is allowed and yields zero items.
     */
    public AttendanceAdapter(List<AttendanceDay> attendanceDayList, Context context) {
        this.list = attendanceDayList;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(final AttendanceViewHolder holder, int position) {
        final AttendanceDay attendanceDay = list.get(position);
        holder.attendDate.setText(Utils.convertDate(attendanceDay.getDate(), "MMM dd yyyy"));
        Log.d("TAG", "onBindViewHolder: percentage is  "+attendanceDay.getPercentage());
        // Visibility is set on both branches because holders are recycled: a row that hid its
        // percentage must show it again when it is rebound to a day that has one.
        if(attendanceDay.getPercentage()!=null){
            holder.attendPercentage.setVisibility(View.VISIBLE);
            // The percentage goes through its string form into a float and is rounded half up, so
            // 50.5 becomes 51 and falls in the middle band. Text that does not parse as a number
            // throws NumberFormatException here.
            int p = Math.round(Float.valueOf(String.valueOf(attendanceDay.getPercentage())));
            // Colour bands on the rounded value are 50 or below, 51 to 70, and 71 or above;
            // negative values fall in the first band.
            if(p<=50){
                holder.attendPercentage.setTextColor(context.getResources().getColor(R.color.question_visited));
                holder.attendPercentage.setText(Math.round(Float.valueOf(String.valueOf(attendanceDay.getPercentage())))+"%");
            }else if(p<=70 && p>=51){
                holder.attendPercentage.setTextColor(context.getResources().getColor(R.color.avarage_attendance));
                holder.attendPercentage.setText(Math.round(Float.valueOf(String.valueOf(attendanceDay.getPercentage())))+"%");
            }else if(p>=71){
                holder.attendPercentage.setTextColor(context.getResources().getColor(R.color.colorAccent));
                holder.attendPercentage.setText(Math.round(Float.valueOf(String.valueOf(attendanceDay.getPercentage())))+"%");
            }
            holder.attendPercentage.setText(Math.round(Float.valueOf(String.valueOf(attendanceDay.getPercentage())))+"%");
        }else{
            holder.attendPercentage.setVisibility(View.GONE);
        }

        // A new child adapter and layout manager are created on each bind, replacing whatever the
        // recycled holder's inner list showed before.
        ChildAttendanceAdapter childAdapter = new ChildAttendanceAdapter(attendanceDay.getSchedules());
        holder.childRcv.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        holder.childRcv.setLayoutManager(mLayoutManager);
        holder.childRcv.removeItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL));
        Utils.setupRecyclerView(holder.childRcv, holder.itemView.getContext());
        holder.childRcv.setAdapter(childAdapter);
        childAdapter.notifyDataSetChanged();
    }

    @Override
    public AttendanceAdapter.AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attendance_item, parent, false);
        return new AttendanceAdapter.AttendanceViewHolder(v, parent.getContext());
    }

    @Override
    public int getItemCount() {
        // A null list, which the constructor accepts, counts as empty.
        if (list == null) {
            return 0;
        } else {
            Log.d("TAG", "getItemCount:list size "+list.size());
            return list.size();
        }
    }

}
