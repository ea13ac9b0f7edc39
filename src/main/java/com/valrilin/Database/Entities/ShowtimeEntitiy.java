/*
 * Holds one showtime as a serializable object that can also draw itself as a list row. getView
 * inflates a row layout, or reuses a recycled one, and keeps its three text views in a ViewHolder
 * stored as the view's tag. It then fills those views with the title, the duration and the session
 * text. getViewType always returns 1.
 */
package com.valrilin.Database.Entities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrilin.Adapter.Showtimes.ShowtimesAdapterEntry;
import com.valrilin.R;

import java.io.Serializable;

public class ShowtimeEntitiy implements ShowtimesAdapterEntry, Serializable {

    private long _id;

    private long date;

    private String duration;

    private String theaterAddress;

    private String theaterName;

    private String title;

    private String sessions;

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only once
        // for each inflated row.
        if ( convertView == null){
            holder = new ViewHolder();

            // attachToRoot is false because the parent AdapterView attaches the returned row
            // itself.
            convertView = inflater.inflate(R.layout.row_showtimes, parent, false);

            holder.movieTitle = (TextView) convertView.findViewById(R.id.movieTitle);
            holder.movieDuration = (TextView) convertView.findViewById(R.id.movieDuration);
            holder.movieSessions = (TextView) convertView.findViewById(R.id.movieSessions);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        holder.movieTitle.setText(getTitle());
        holder.movieDuration.setText(getDuration());
        // The prefix is fixed and never depends on the date field. For example, sessions "18:30,
        // 21:00" is shown as "Today - 18:30, 21:00", and a null sessions value is shown as "Today
        // - null".
        String formattedSessions = "Today - "+getSessions();
        holder.movieSessions.setText(formattedSessions);

        return convertView;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSessions() {
        return sessions;
    }

    public void setSessions(String sessions) {
        this.sessions = sessions;
    }

    @Override
    public String toString() {
        return "ShowtimeEntitiy{" +
                "_id=" + _id +
                ", date=" + date +
                ", duration='" + duration + '\'' +
                ", theaterAddress='" + theaterAddress + '\'' +
                ", theaterName='" + theaterName + '\'' +
                ", title='" + title + '\'' +
                ", sessions='" + sessions + '\'' +
                '}';
    }
}
