/*
 * Shows a list of Dtc objects in a RecyclerView, one fragment_dtc row each, with the code, the
 * description and a background color taken from the item's status. The adapter holds the caller's
 * list itself, so clear() empties that same list, and the caller must call notifyDataSetChanged
 * afterwards.
 */
package com.telsarix.obd;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsarix.obd.model.Dtc;

import java.util.List;

public class DtcAdapter extends RecyclerView.Adapter<DtcAdapter.DtcViewHolder> {

    private final List<Dtc> dtcs;

    public DtcAdapter(List<Dtc> items) {
        dtcs = items;
    }

    @Override
    public DtcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_dtc, parent, false);
        return new DtcViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DtcViewHolder holder, int position) {
        final Dtc dtc = dtcs.get(position);
        holder.dtc = dtc;
        holder.codeText.setText(dtc.getCode());
        holder.descText.setText(dtc.getDescription());
        // getStatus holds a color resource id, such as those DtcFragment assigns, which getColor
        // resolves to the actual color.
        holder.view.setBackgroundColor(holder.view.getResources().getColor(dtc.getStatus()));
    }

    @Override
    public int getItemCount() {
        return dtcs.size();
    }

    public class DtcViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView codeText;
        public final TextView descText;
        public Dtc dtc;

        public DtcViewHolder(View view) {
            super(view);
            this.view = view;
            codeText = (TextView) view.findViewById(R.id.id);
            descText = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + descText.getText() + "'";
        }
    }

    /**
     * A null list is skipped; otherwise the shared list is emptied in place.
     */
    public void clear(){
        if(dtcs!=null){
            dtcs.clear();
        }
    }
}
