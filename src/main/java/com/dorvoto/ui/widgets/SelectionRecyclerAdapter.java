/*
 * Base for RecyclerView adapters that keep a selection of items by uuid string, with an optional
 * single-selection mode and one uuid that toggling can never select. Each method that changes the
 * set calls notifyDataSetChanged, so subclasses can redraw selection state while binding.
 */
package com.dorvoto.ui.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvoto.db.entities.Entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/***
 * Base adapter for selectable items
 */
public abstract class SelectionRecyclerAdapter extends RecyclerView.Adapter<SelectionRecyclerAdapter.DefaultHolder> {

    /**
     * toggleUuid ignores this uuid, so it never enters the set by toggling.
     */
    private String unselectedableUuid;
    private HashSet<String> selectedUuids = new HashSet<>();
    private boolean singleSelection;

    public static class DefaultHolder extends RecyclerView.ViewHolder {
        public DefaultHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Builds a long from the last two dash-separated parts, read as hex: the second-to-last is
     * shifted left 48 bits and ORed with the last; e.g. "...-0001-00000000000a" gives (1 << 48) |
     * 10.
     */
    protected static long uuidToLongId(String uuid) {
        String[] parts = uuid.split("-");
        long first = Long.parseLong(parts[parts.length - 2], 16) << 48;
        long second = Long.parseLong(parts[parts.length - 1], 16);
        return first | second;
    }

    public void clearAllSelected() {
        if (selectedUuids.size() > 0) {
            selectedUuids.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * A null list clears everything; otherwise the selection is cut down to the uuids of the given
     * entities.
     */
    public void clearMissingUuids(List<? extends Entity> entities) {
        if (entities == null) {
            clearAllSelected();
        } else {
            Set<String> validUuids = new HashSet<>();

            for (Entity e : entities) {
                validUuids.add(e.uuid);
            }

            clearMissingUuids(validUuids);
        }
    }

    public void clearMissingUuids(Set<String> validUuids) {
        // retainAll reports whether anything was removed, so the adapter is notified only on a
        // real change.
        if (selectedUuids.retainAll(validUuids)) {
            notifyDataSetChanged();
        }
    }

    public int getNumSelected() {
        return selectedUuids.size();
    }

    /**
     * Returns the live set, not a copy; changes made through it skip notifyDataSetChanged.
     */
    public HashSet<String> getSelectedUuids() {
        return selectedUuids;
    }

    public String getUnselectedableUuid() {
        return unselectedableUuid;
    }

    public boolean isSelected(String uuid) {
        return selectedUuids.contains(uuid);
    }

    /**
     * uuid must be non-null, since equals is called on it.
     */
    public boolean isUnselectableUuid(String uuid) {
        return uuid.equals(unselectedableUuid);
    }

    public void setSingleSelection(boolean newSingle) {
        singleSelection = newSingle;
    }

    public void setUnselectedableUuid(String uuid) {
        this.unselectedableUuid = uuid;
    }

    public void toggleUuid(String uuid) {
        if (!uuid.equals(unselectedableUuid)) {
            // Single mode clears first, so toggling the already selected uuid finds it gone and
            // adds it back; only picking another uuid changes the selection.
            if (singleSelection) {
                selectedUuids.clear();
            }

            if (selectedUuids.contains(uuid)) {
                selectedUuids.remove(uuid);
            } else {
                selectedUuids.add(uuid);
            }

            notifyDataSetChanged();
        }
    }
}
