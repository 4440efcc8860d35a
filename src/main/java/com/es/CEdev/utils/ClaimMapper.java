/*
 * Converts stock list entries into JobItem lines and wraps them in a JobPayload ready to send as a
 * claim. toClaimSummary copies the job identity and location from an existing Job, while
 * buildClaimSummary starts a new payload from one read item and stamps it with the current date
 * and time. Both hand item conversion to mapClaimItems, which treats a one-element list
 * differently from a longer one.
 */
package com.es.CEdev.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.job.JobItem;
import com.es.CEdev.models.inventory.job.JobPayload;
import com.es.CEdev.models.inventory.stock.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ClaimMapper {
    /**
     * With two or more entries, an entry is kept only if its searchKey is empty and it carries a
     * job item id or a positive quantity. A single entry is always copied as is. Example: [a with
     * searchKey "x", b with null jobItemId and jobOrderQty 0] yields an empty list, while [b]
     * alone yields one item with id 0 and qty 0. An empty buffer returns an empty list.
     */
    public static List<JobItem> mapClaimItems(List<ListItem> buffer) {
        JobItem item;
        ListItem bufferItem;
        List<JobItem> claimItems = new ArrayList<>();
        if (buffer.size() > 1) {
            for (ListItem listItem : buffer) {
                item = new JobItem();
                // searchKey must be non-null on this path, because isEmpty is called on it.
                String optionName = listItem.searchKey;
                // Only items without a search key are mapped
                if (!optionName.isEmpty()) {
                    continue;
                }
                // Null ids and quantities become 0, so the unboxed fields can be compared in
                // addIfNonEmpty.
                item.jobItemId = (listItem.jobItemId!= null)?listItem.jobItemId:0;
                item.parentListId = listItem.listId;
                item.parentListItemId = listItem.listItemId;
                item.qty = (listItem.jobOrderQty != null)?listItem.jobOrderQty:0;
                addIfNonEmpty(listItem, claimItems, item);
            }
        }
        else if (!buffer.isEmpty()) {
            bufferItem  = buffer.get(0);
            item = new JobItem();
            item.jobItemId = (bufferItem.jobItemId!= null)?bufferItem.jobItemId:0;
            item.parentListId = bufferItem.listId;
            item.parentListItemId = bufferItem.listItemId;
            item.qty = (bufferItem.jobOrderQty != null)?bufferItem.jobOrderQty:0;
            claimItems.add(item);
        }
        return claimItems;
    }

    private static void addIfNonEmpty(ListItem listItem, List<JobItem> claimItems, JobItem item) {
        // An item with no job item id and no positive quantity adds nothing to a claim, so it is
        // dropped.
        if (item.jobItemId == 0 && item.qty <= 0) {
            return;
        }
        claimItems.add(item);
    }

    @NonNull
    public static JobPayload toClaimSummary(Job bufferJob, List<ListItem> buffer) {
        JobPayload claim = new JobPayload();
        claim.jobId = bufferJob.jobId;
        claim.listId = bufferJob.listId;
        claim.longitude = bufferJob.longitude;
        claim.latitude = bufferJob.latitude;
        claim.items = mapClaimItems(buffer);
        return claim;
    }

    @NonNull
    public static JobPayload buildClaimSummary(ListItem readItem, Integer readJobId, Integer readListId, Activity activity) {
        JobPayload claim = new JobPayload();
        if (readJobId != null) {
            claim.jobId = readJobId;
        }
        else {
            claim.jobId = 0;
        }
        claim.listId = readListId;
        // jobName and jobDate each read their own Calendar instance, so the two can differ by the
        // time between the calls.
        claim.jobName = getCurrentDate(activity);
        claim.jobDate = AppUtils.formatIsoTimestamp(activity, Calendar.getInstance());
        // Wrapping the item in a one-element list takes the single-entry path of mapClaimItems, so
        // the item is kept even with no id or quantity.
        claim.items = mapClaimItems(new ArrayList<>(Arrays.asList(readItem)));
        return claim;
    }

    public static String getCurrentDate(Activity activity) {
        Calendar cal = Calendar.getInstance();
        return AppUtils.formatDateTime(activity, cal);
    }
}
