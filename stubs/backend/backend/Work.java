/*
 * Stand-in backend (not part of the app), working side: stock and truck lists, counts, jobs,
 * warehouse requests and replenishment orders (RORs); express orders, order feedback and order
 * notification settings; the dockside pickup queue; Service Bench sign-in, warranty claims,
 * transfer codes and defect codes; landing-page modules and their catalog; the daily giveaway (profile, prizes,
 * bonus entries, leaderboard) and the profile option lists. Answers come from data.json and from
 * what the app posted before.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import static backend.Backend.*;

final class Work {
    private final Backend b;

    private Work(Backend b) { this.b = b; }

    static void register(Backend b) {
        Work w = new Work(b);
        String ecom = "/api/v1/ecom/customer", ecommerce = "/api/v1/ecommerce/customer", ror = "/api/v1/dmi/ror";
        b.on("GET", ecommerce + "/inventory-list", w::lists);
        b.on("GET", ecommerce + "/inventory-list/{list}/item", r -> data(obj("items", w.items(w.ownList(r, r.var("list"))))));
        b.on("PUT", ecommerce + "/inventory-list/{list}/item/{item}", w::count);
        b.on("PUT", ecom + "/inventory-list/manual-pick", w::manualPick);
        b.on("GET", ecom + "/inventory-list/{list}/outstanding_jobs", w::pendingJobs);
        b.on("POST", ecom + "/inventory-list/{list}/combine-jobs", w::combine);
        b.on("POST", ecom + "/inventory-job", w::createJob);
        b.on("PUT", ecom + "/inventory-job/{job}", w::updateJob);
        b.on("GET", ecom + "/inventory-job/{job}/list-items", r -> data(w.jobView(b.need("jobs", "job_id", r.var("job")))));
        b.on("POST", ecom + "/inventory-job/{job}/items", w::jobItems);
        b.on("GET", ecommerce + "/inventory-request", w::requests);
        b.on("POST", ror + "/export", w::export);
        b.on("POST", ror, w::submitRor);
        b.on("PUT", ror + "/request/{id}/request-status", w::receive);
        b.on("PUT", ror + "/request/{id}/items", w::pickItems);
        b.on("GET", ror + "/{ror}/{list}/details/{supplier}", w::rorDetails);
        b.on("GET", ror + "/{ror}", w::rorOrder);

        String order = "/apps/contractor_assist/v1/order";
        b.on("POST", order + "/feedback", r -> b.accounts.post("order_feedback", r.json(), "order_num"));
        b.on("POST", order + "/getdocksideorders", w::docksideOrders);
        b.on("POST", order + "/docksidecheckin", w::checkIn);
        b.on("POST", order + "/docksideordercancel", w::cancelCheckIn);
        b.on("POST", order + "/docksidecheckinstatus", w::queueStatus);
        b.on("GET", order, w::orders);
        b.on("GET", order + "/{id}", r -> data(b.need("orders", "order_id", r.var("id"))));
        b.on("POST", "/api/v1/subscription/mobile/v1/GetUserCompanyStatus", w::notificationStatus);
        b.on("POST", "/api/v1/subscription/mobile/v1/SetUserCompanyStatus", w::setNotifications);

        String claim = "/api/warranty/claim";
        b.on("POST", "/api/warranty/authenticate", w::serviceBench);
        b.on("GET", "/api/warranty/defectcodes", w::defectCodes);
        b.on("POST", claim + "/save", w::saveClaim);
        b.on("GET", claim + "/user_claim", w::userClaims);
        b.on("PUT", claim + "/user_claim/{id}", w::updateClaim);
        b.on("POST", claim + "/generate_transfer_code", w::transferCode);
        b.on("POST", claim + "/import/{code}", w::importClaim);
        b.on("POST", claim, w::submitClaim);
        b.on("GET", claim + "/{num}", w::getClaim);

        String app = "/apps/contractor_assist/v1";
        b.on("GET", app + "/module", w::modules);
        b.on("GET", app + "/module/catalog", w::catalog);
        b.on("GET", app + "/profile", r -> data(b.db.getAsJsonObject("profile_options").get(String.valueOf(r.q("service_provider")))));
        b.on("GET", app + "/prize", w::prizes);
        b.on("POST", app + "/bonus_entry", w::bonusEntry);
        b.on("GET", app + "/game/leaderboard", w::leaderboard);

        // The orders' dates are as of the data file's orders_as_of: they move as many days on as
        // have passed since, so the orders stay as recent as the screens' date filters ask for.
        if (b.db.has("orders_as_of")) {
            long days = ChronoUnit.DAYS.between(LocalDate.parse(s(b.db, "orders_as_of")), LocalDate.now(ZoneOffset.UTC));
            for (JsonObject o : b.all("orders"))
                for (String k : new String[]{"create_date", "placed_date", "pickup_date", "shipped_date", "promise_date"}) {
                    String v = s(o, k);
                    if (v != null && v.length() == 10) o.addProperty(k, LocalDate.parse(v).plusDays(days).toString());
                    else if (v != null) o.addProperty(k, OffsetDateTime.parse(v).plusDays(days).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
                }
        }
    }

    /** Now in the API's date format, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
    private static String now() { return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.000'Z'").format(OffsetDateTime.now(ZoneOffset.UTC)); }

    // ---- stock and truck lists -----------------------------------------------------------------

    /** A list of one of the signed-in customer's accounts (401 signed out, 404 unknown). */
    private JsonObject ownList(Req r, String listId) {
        JsonObject l = b.need("lists", "list_id", listId);
        if (!accounts(r).contains(s(l, "account_num"))) throw fail(404, "No list " + listId + " for this account");
        return l;
    }

    private List<String> accounts(Req r) {
        List<String> out = new ArrayList<>();
        for (JsonElement a : list(b.accounts.customer(r, true), "accounts")) out.add(s(a.getAsJsonObject(), "account_num"));
        return out;
    }

    private JsonArray items(JsonObject l) { return list(l, "items"); }

    private JsonObject item(JsonObject l, int listItemId) {
        for (JsonElement e : items(l)) if (i(e.getAsJsonObject(), "list_item_id") == listItemId) return e.getAsJsonObject();
        throw fail(404, "No item " + listItemId + " on list " + s(l, "list_id"));
    }

    private Object lists(Req r) {
        List<String> mine = accounts(r);
        JsonArray out = new JsonArray();
        for (JsonObject l : b.all("lists")) {
            if (!mine.contains(s(l, "account_num"))) continue;
            JsonObject o = drop(l, "items", "account_num");
            int open = 0, picked = 0;
            for (JsonObject q : b.all("requests"))
                if (s(l, "list_id").equals(s(q, "list_id"))) { if ("w".equals(s(q, "status"))) open++; else if ("p".equals(s(q, "status"))) picked++; }
            o.addProperty("warehouse_requests", open);
            o.addProperty("warehouse_picked", picked);
            out.add(o);
        }
        return data(obj("lists", out));
    }

    /** A count: sets the stock on hand (null resets it) and the order quantity of one list item. */
    private Object count(Req r) {
        JsonObject l = ownList(r, r.var("list")), level = r.json();
        JsonObject it = item(l, Integer.parseInt(r.var("item")));
        if (level.has("qty_in_stock") && !level.get("qty_in_stock").isJsonNull()) {
            if (i(level, "qty_in_stock") < 0) throw fail(422, "qty_in_stock cannot be negative");
            it.addProperty("last_qty_in_stock", i(it, "qty_in_stock"));
            it.add("qty_in_stock", level.get("qty_in_stock"));
        } else it.add("qty_in_stock", null);
        if (level.has("qty_ordered")) it.add("qty_ordered", level.get("qty_ordered"));
        it.addProperty("last_activity_date", now());
        level.addProperty("list_id", i(l, "list_id"));
        level.addProperty("list_item_id", i(it, "list_item_id"));
        b.record("stock_count", level);
        return data(level);
    }

    private Object manualPick(Req r) {
        JsonObject p = r.json();
        String listId = s(p, "parent_list_id") != null ? s(p, "parent_list_id") : s(p, "list_id");
        int itemId = s(p, "parent_list_item_id") != null ? i(p, "parent_list_item_id") : i(p, "list_item_id");
        JsonObject it = item(ownList(r, listId), itemId);
        it.addProperty("manual_pick_qty", i(p, "qty"));
        b.record("manual_pick", p);
        return data(obj("inventory_item_id", itemId));
    }

    // ---- jobs ----------------------------------------------------------------------------------

    private Object pendingJobs(Req r) {
        ownList(r, r.var("list"));
        JsonArray out = new JsonArray();
        for (JsonObject j : b.all("jobs"))
            if (r.var("list").equals(s(j, "list_id")) && "pending".equals(s(j, "status"))) {
                int qty = 0;
                for (JsonElement e : list(j, "items")) qty += i(e.getAsJsonObject(), "qty");
                out.add(obj("job_id", i(j, "job_id"), "job_name", s(j, "job_name"), "qty", qty));
            }
        return data(obj("pending_jobs", out));
    }

    /** A job with the items of its list, each with the job's quantity and job item where the job uses it. */
    private JsonObject jobView(JsonObject j) {
        JsonObject out = drop(j, "status");
        JsonObject l = b.find("lists", "list_id", s(j, "list_id"));
        JsonArray items = new JsonArray();
        if (l != null) for (JsonElement li : items(l)) {
            JsonObject merged = drop(li.getAsJsonObject(), "qty_ordered");
            for (JsonElement e : list(j, "items")) {
                JsonObject ji = e.getAsJsonObject();
                if (i(li.getAsJsonObject(), "list_item_id") != i(ji, "parent_list_item_id")) continue;
                for (String k : ji.keySet()) merged.add(k, ji.get(k));
                merged.add("job_order_qty", ji.get("qty"));
            }
            merged.addProperty("job_id", i(j, "job_id"));
            items.add(merged);
        }
        out.add("items", items);
        return out;
    }

    private Object createJob(Req r) {
        JsonObject j = r.json();
        ownList(r, s(j, "list_id"));
        if (s(j, "job_name") == null || s(j, "job_name").trim().isEmpty()) throw fail(422, "job_name is required");
        j.addProperty("job_id", b.nextId("jobs", "job_id"));
        j.addProperty("status", "pending");
        if (!j.has("items") || j.get("items").isJsonNull()) j.add("items", new JsonArray());
        b.add("jobs", j);
        b.record("job", j);
        return data(jobView(j));
    }

    /** A job's details (its items change through the items endpoint). */
    private Object updateJob(Req r) {
        JsonObject j = b.need("jobs", "job_id", r.var("job")), in = r.json();
        for (String k : in.keySet()) if (!k.equals("job_id") && !k.equals("items") && !in.get(k).isJsonNull()) j.add(k, in.get(k));
        b.record("job_update", in);
        return data(jobView(j));
    }

    /** Sets the quantity of each given item on the job (0 removes it). */
    private Object jobItems(Req r) {
        JsonObject j = b.need("jobs", "job_id", r.var("job"));
        JsonArray items = list(j, "items");
        for (JsonElement e : list(r.json(), "items")) {
            JsonObject in = e.getAsJsonObject(), found = null;
            for (JsonElement x : items) if (i(x.getAsJsonObject(), "parent_list_item_id") == i(in, "parent_list_item_id")) found = x.getAsJsonObject();
            if (found != null && i(in, "qty") > 0) found.add("qty", in.get("qty"));
            else if (found != null) items.remove(found);
            else if (i(in, "qty") > 0) {
                int next = 0;
                for (JsonObject o : b.all("jobs")) for (JsonElement x : list(o, "items")) next = Math.max(next, i(x.getAsJsonObject(), "job_item_id"));
                in.addProperty("job_item_id", next + 1);
                items.add(in);
            }
        }
        j.add("items", items);
        b.record("job_items", r.json());
        return data(obj("items", jobView(j).get("items")));
    }

    /** Adds the pending jobs' quantities to the list's order quantities and closes those jobs. */
    private Object combine(Req r) {
        JsonObject l = ownList(r, r.var("list"));
        for (JsonObject j : b.all("jobs")) {
            if (!s(l, "list_id").equals(s(j, "list_id")) || !"pending".equals(s(j, "status"))) continue;
            for (JsonElement e : list(j, "items")) {
                JsonObject ji = e.getAsJsonObject(), it = item(l, i(ji, "parent_list_item_id"));
                it.addProperty("job_order_qty", i(it, "job_order_qty") + i(ji, "qty"));
                it.addProperty("qty_ordered", i(it, "qty_ordered") + i(ji, "qty"));
            }
            j.addProperty("status", "combined");
        }
        return data(obj("items", items(l)));
    }

    // ---- warehouse requests and RORs -----------------------------------------------------------

    /**
     * A request as a list's requests tab reads it. Status letters: w waiting to be picked at the
     * warehouse, p picked (ready to receive), r received, m manual pick open, t manual pick done,
     * a waiting for approval, o ordered from the branch.
     */
    private static JsonObject asListed(JsonObject q) {
        return obj("id", s(q, "request_id"), "request_date", s(q, "create_date"), "item_count", list(q, "items").size(), "status", s(q, "status"),
                "supplier", s(q, "supplier_id"), "po_number", s(q, "po_number"), "order_status", s(q, "order_status"), "customer_company_id", s(q, "account_num"));
    }

    /** The list's requests, newest first, and its open manual pick (items with a pick quantity). */
    private Object requests(Req r) {
        JsonObject l = ownList(r, r.q("list_id"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject q : b.all("requests")) if (r.q("list_id").equals(s(q, "list_id"))) out.add(asListed(q));
        out.sort(Comparator.comparing((JsonObject o) -> String.valueOf(s(o, "request_date"))).reversed());
        int picking = 0;
        for (JsonElement e : items(l)) if (i(e.getAsJsonObject(), "manual_pick_qty") > 0) picking++;
        if (picking > 0) out.add(0, obj("id", "MP" + s(l, "list_id"), "request_date", now(), "item_count", picking, "status", "m", "supplier", s(l, "supplier_id")));
        return data(arr(out));
    }

    /**
     * A replenishment order: the items given (or the list items with an order quantity) become one
     * request; the list's order quantities go back to 0. A warehouse list's request waits to be
     * picked; a branch order is placed when approved and else waits for approval. A manual pick
     * (type M) takes the picked quantities into the list's stock at once.
     */
    private Object submitRor(Req r) {
        JsonObject in = r.json(), l = ownList(r, s(in, "list_id"));
        boolean manual = "M".equalsIgnoreCase(s(in, "replenishment_type"));
        List<JsonObject> lines = new ArrayList<>();
        if (manual) {
            for (JsonElement e : items(l))
                if (i(e.getAsJsonObject(), "manual_pick_qty") > 0) {
                    JsonObject it = e.getAsJsonObject().deepCopy();
                    it.addProperty("qty_ordered", i(it, "manual_pick_qty"));
                    it.addProperty("pick_qty", i(it, "manual_pick_qty"));
                    lines.add(it);
                }
        } else if (in.has("order_items") && !in.get("order_items").isJsonNull())
            for (JsonElement e : list(in, "order_items")) {
                JsonObject oi = e.getAsJsonObject();
                JsonObject it = item(l, s(oi, "parent_list_item_id") != null ? i(oi, "parent_list_item_id") : i(oi, "list_item_id")).deepCopy();
                it.addProperty("qty_ordered", s(oi, "qty") != null ? i(oi, "qty") : i(oi, "qty_ordered"));
                lines.add(it);
            }
        else for (JsonElement e : items(l)) if (i(e.getAsJsonObject(), "qty_ordered") > 0) lines.add(e.getAsJsonObject().deepCopy());
        if (lines.isEmpty()) throw fail(422, "Nothing to order on list " + s(l, "list_id"));
        String rorId = "ROR" + (b.all("requests").size() + 1001);
        JsonArray suppliers = list(in, "suppliers");
        JsonObject first = suppliers.size() > 0 ? suppliers.get(0).getAsJsonObject() : new JsonObject();
        String supplier = s(first, "supplier_id") != null ? s(first, "supplier_id") : s(l, "supplier_id");
        boolean warehouse = "w".equals(s(l, "replenishment_source")) || "-warehouse-".equals(supplier);
        JsonArray items = new JsonArray();
        int line = 1;
        for (JsonObject it : lines) {
            items.add(obj("item_line_number", line++, "supplier", supplier, "product_num", s(it, "product_num"), "product_name", s(it, "product_name"),
                    "qty_in_stock", i(it, "qty_in_stock"), "qty_ordered", i(it, "qty_ordered"), "min_qty", i(it, "min_qty"), "max_qty", i(it, "max_qty"),
                    "bin_location", s(it, "bin_location"), "sequence", i(it, "sequence"), "source_list_id", i(l, "list_id"),
                    "source_list_item_id", i(it, "list_item_id"), "pick_qty", manual ? i(it, "pick_qty") : null));
            JsonObject listItem = item(l, i(it, "list_item_id"));
            if (manual) {
                listItem.addProperty("qty_in_stock", i(listItem, "qty_in_stock") + i(it, "pick_qty"));
                listItem.addProperty("manual_pick_qty", 0);
            } else {
                listItem.addProperty("last_order_qty", i(it, "qty_ordered"));
                listItem.addProperty("qty_ordered", 0);
            }
        }
        String status = manual ? "t" : warehouse ? "w" : b(in, "approved") ? "o" : "a";
        JsonObject req = obj("request_id", rorId, "list_id", s(l, "list_id"), "account_num", s(l, "account_num"), "supplier_id", supplier,
                "status", status, "order_status", status.equals("o") ? "Placed" : status.equals("a") ? "Waiting for approval" : null,
                "po_number", s(first, "po_number"), "special_instructions", s(first, "special_instructions"),
                "requestor", s(in, "requestor_user_email"), "create_date", now(), "items", items);
        b.add("requests", req);
        b.record(manual ? "manual_pick_batch" : "ror", in);
        return data(obj("ror_id", rorId));
    }

    private JsonObject request(String id) { return b.need("requests", "request_id", id); }

    private Object rorDetails(Req r) {
        JsonObject q = request(r.var("ror"));
        JsonArray groups = new JsonArray();
        groups.add(obj("supplier_code", s(q, "supplier_id"), "special_instructions", s(q, "special_instructions"), "items", list(q, "items")));
        return data(obj("ror", obj("suppliers_ror", groups)));
    }

    /** A request with its lines as the completed-request screen reads them. */
    private Object rorOrder(Req r) {
        JsonObject q = request(r.var("ror"));
        JsonArray items = new JsonArray();
        for (JsonElement e : list(q, "items")) {
            JsonObject it = e.getAsJsonObject();
            items.add(obj("item_line_number", i(it, "item_line_number"), "product_no", s(it, "product_num"), "product_name", s(it, "product_name"),
                    "supplier_item_number", s(it, "product_num"), "bin_location", s(it, "bin_location"), "source_list_item_id", i(it, "source_list_item_id"),
                    "item_order_quantity", i(it, "qty_ordered"), "unit_of_measure", "EA"));
        }
        return data(obj("supplier_ror_id", s(q, "request_id"), "supplier", s(q, "supplier_id"), "supplier_type", "w".equals(s(q, "status")) ? "warehouse" : "branch",
                "create_date", s(q, "create_date"), "special_instructions", s(q, "special_instructions"), "create_by_user_email", s(q, "requestor"),
                "location_id", i(q, "list_id"), "items", items, "statuses", obj("status", s(q, "status"), "create_date", s(q, "create_date"))));
    }

    /** Receiving a picked request: its picked quantities go into the list's stock. */
    private Object receive(Req r) {
        JsonObject q = request(r.var("id"));
        if (!"p".equals(s(q, "status"))) throw fail(422, "Request " + r.var("id") + " is not picked yet");
        q.addProperty("status", "r");
        JsonObject l = b.find("lists", "list_id", s(q, "list_id"));
        if (l != null) for (JsonElement x : list(q, "items")) {
            JsonObject it = item(l, i(x.getAsJsonObject(), "source_list_item_id"));
            it.addProperty("qty_in_stock", i(it, "qty_in_stock") + i(x.getAsJsonObject(), "pick_qty"));
        }
        b.record("received", obj("request_id", r.var("id")));
        return data(obj("status", "r"));
    }

    /** Picked quantities per line (null items with completed: every line picked in full); completed makes it ready to receive. */
    private Object pickItems(Req r) {
        JsonObject q = request(r.var("id")), in = r.json();
        if (!"w".equals(s(q, "status"))) throw fail(422, "Request " + r.var("id") + " is not waiting to be picked");
        if (b(in, "completed") && (!in.has("items") || in.get("items").isJsonNull()))
            for (JsonElement x : list(q, "items")) x.getAsJsonObject().addProperty("pick_qty", i(x.getAsJsonObject(), "qty_ordered"));
        for (JsonElement e : list(in, "items"))
            for (JsonElement x : list(q, "items"))
                if (i(x.getAsJsonObject(), "item_line_number") == i(e.getAsJsonObject(), "item_line_number"))
                    x.getAsJsonObject().add("pick_qty", e.getAsJsonObject().get("pick_qty"));
        if (b(in, "completed")) q.addProperty("status", "p");
        b.record("pick", in);
        return data(new JsonObject());
    }

    private Object export(Req r) {
        JsonObject in = r.json();
        if (s(in, "email_address") == null || !s(in, "email_address").contains("@")) throw fail(422, "A valid email_address is required");
        StringBuilder body = new StringBuilder("Orders from " + s(in, "from_date") + " to " + s(in, "to_date") + ":\n");
        for (String id : String.valueOf(s(in, "list_ids")).split(","))
            for (JsonObject q : b.all("requests"))
                if (id.trim().equals(s(q, "list_id"))) body.append(s(q, "request_id")).append(' ').append(s(q, "status")).append('\n');
        b.send(s(in, "email_address"), "Stock order report", body.toString(), null);
        b.record("report", in);
        return data(obj("sent", true));
    }

    // ---- express orders ------------------------------------------------------------------------

    /** Orders of the given customers, newest first, filtered by date, PO, ship method and limit. */
    private Object orders(Req r) {
        List<String> customers = r.qs("customer_id"), ship = r.qs("ship_method_code");
        ship.addAll(r.qs("ship_Code"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : b.all("orders")) {
            if (!customers.contains(s(o, "customer_id"))) continue;
            if (r.q("create_date_min") != null && String.valueOf(s(o, "create_date")).compareTo(r.q("create_date_min")) < 0) continue;
            if (r.q("po_number") != null && !has(s(o, "po_number"), r.q("po_number"))) continue;
            if (!ship.isEmpty() && !ship.contains(s(o, "ship_method_code"))) continue;
            out.add(o);
        }
        out.sort(Comparator.comparing((JsonObject o) -> String.valueOf(s(o, "create_date"))).reversed());
        if (r.q("limit") != null) out = out.subList(0, Math.min(out.size(), Integer.parseInt(r.q("limit"))));
        return data(arr(out));
    }

    private Object notificationStatus(Req r) {
        JsonObject in = r.json();
        JsonObject saved = b.find("notification_settings", "user_id", s(in, "user_id"));
        JsonArray settings = new JsonArray();
        settings.add(saved != null ? pick(saved, "options", "types") : b.db.getAsJsonObject("default_notification_settings").deepCopy());
        return data(obj("settings", settings));
    }

    private Object setNotifications(Req r) {
        JsonObject in = r.json();
        if (s(in, "user_id") == null) throw fail(422, "user_id is required");
        JsonObject saved = b.find("notification_settings", "user_id", s(in, "user_id"));
        if (saved != null) b.remove("notification_settings", saved);
        b.add("notification_settings", pick(in, "user_id", "source", "options", "types"));
        b.record("notification_settings", in);
        return data(obj("saved", true));
    }

    // ---- dockside pickup -----------------------------------------------------------------------

    private List<JsonObject> queue(String branchId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : b.all("dockside_queue")) if (String.valueOf(branchId).equals(s(c, "branch_id"))) out.add(c);
        return out;
    }

    /** The queue entry of the order at the branch, or null. */
    private JsonObject queued(String branchId, String orderId) {
        for (JsonObject c : queue(branchId)) if (String.valueOf(orderId).equals(s(c, "order_id"))) return c;
        return null;
    }

    /** Pickup orders of the customers at the branch; one checked in already says by whom. */
    private Object docksideOrders(Req r) {
        JsonObject in = r.json();
        List<String> customers = strings(list(in, "customers"));
        JsonArray out = new JsonArray();
        for (JsonObject o : b.all("orders")) {
            JsonObject c = queued(s(in, "branch_id"), s(o, "order_id"));
            if (customers.contains(s(o, "customer_id")) && s(in, "branch_id").equals(s(o, "branch_id")) && b(o, "dockside_eligible"))
                out.add(with(o, obj("selected", c != null, "requestor", c == null ? null : s(c, "customer_name"), "error", null)));
        }
        return data(obj("notification_types", b.db.get("dockside_notification_types"), "orders", out));
    }

    private static JsonObject with(JsonObject order, JsonObject dockside) {
        JsonObject o = order.deepCopy();
        o.add("dockside", dockside);
        return o;
    }

    private Object checkIn(Req r) {
        JsonObject in = r.json();
        JsonArray orders = list(in, "customer_orders");
        if (orders.size() == 0) throw fail(422, "Choose at least one order");
        JsonArray out = new JsonArray();
        for (JsonElement e : orders) {
            JsonObject o = b.need("orders", "order_id", s(e.getAsJsonObject(), "order_id"));
            if (queued(s(in, "branch_id"), s(o, "order_id")) != null) {
                out.add(with(o, obj("selected", true, "requestor", null, "error", "Order " + s(o, "order_id") + " is already checked in")));
                continue;
            }
            b.add("dockside_queue", obj("branch_id", s(in, "branch_id"), "order_id", s(o, "order_id"), "customer_id", s(o, "customer_id"),
                    "customer_unique_id", s(in, "customer_unique_id"), "customer_name", s(in, "customer_name"), "vehicle_type", s(in, "vehicle_type"),
                    "vehicle_location", s(in, "vehicle_location"), "ticket_number", "T" + (100 + b.all("dockside_queue").size()), "checked_in", now()));
            out.add(with(o, obj("selected", true, "requestor", s(in, "customer_name"), "error", null)));
        }
        b.record("dockside_checkin", in);
        return data(obj("notification_types", list(in, "notification_types"), "orders", out));
    }

    private Object cancelCheckIn(Req r) {
        JsonObject in = r.json();
        for (JsonElement e : list(in, "customer_orders")) {
            JsonObject found = null;
            for (JsonObject c : queue(s(in, "branch_id"))) if (s(e.getAsJsonObject(), "order_id").equals(s(c, "order_id"))) found = c;
            if (found == null) throw fail(404, "Order " + s(e.getAsJsonObject(), "order_id") + " is not checked in");
            b.remove("dockside_queue", found);
        }
        b.record("dockside_cancel", in);
        return null;
    }

    /**
     * Queue positions of the customers' checked-in orders at the branch; the first is loading. The
     * queue counts as inactive while its first order has waited more than 15 minutes.
     */
    private Object queueStatus(Req r) {
        JsonObject in = r.json();
        List<JsonObject> q = queue(s(in, "branch_id"));
        List<String> customers = strings(list(in, "customers"));
        JsonArray out = new JsonArray();
        for (int n = 0; n < q.size(); n++) {
            JsonObject c = q.get(n);
            if (!customers.contains(s(c, "customer_id"))) continue;
            JsonObject o = b.need("orders", "order_id", s(c, "order_id"));
            out.add(obj("order_id", s(o, "order_id"), "po_number", String.valueOf(s(o, "po_number") == null ? "" : s(o, "po_number")),
                    "is_paid", b(o, "is_paid"), "is_cash", b(o, "is_cash"), "dockside", obj("position_in_queue", n + 1,
                            "current_status", n == 0 ? "Loading" : "Checked in", "ticket_number", s(c, "ticket_number"), "ready_for_loading", n == 0)));
        }
        boolean stalled = !q.isEmpty() && OffsetDateTime.parse(s(q.get(0), "checked_in")).isBefore(OffsetDateTime.now().minusMinutes(15));
        return data(obj("orders", out, "queue_status", obj("inactivity_flag", stalled,
                "position_1", q.size() > 0 ? s(q.get(0), "ticket_number") : "", "position_2", q.size() > 1 ? s(q.get(1), "ticket_number") : "")));
    }

    // ---- claims --------------------------------------------------------------------------------

    private Object serviceBench(Req r) {
        JsonObject cred = r.json().getAsJsonObject("credentials");
        JsonObject acct = cred == null ? null : b.find("service_bench", "username", s(cred, "username"));
        if (acct == null || !s(acct, "password").equals(s(cred, "password")) || !s(acct, "service_bench_id").equalsIgnoreCase(s(cred, "service_bench_id")))
            throw fail(401, "Service Bench rejected the user name, password or id");
        String token = "SB-" + UUID.randomUUID();
        b.add("service_bench_tokens", obj("token", token, "username", s(acct, "username")));
        return data(obj("credentials", token));
    }

    private void needServiceBench(Req r) {
        if (b.find("service_bench_tokens", "token", r.header("X-Service-Bench-Credentials")) == null)
            throw fail(401, "Service Bench credentials are missing or expired");
    }

    private Object defectCodes(Req r) {
        List<String> mpns = r.qs("item_mpn"), makers = r.qs("manufacturer_id");
        JsonArray out = new JsonArray();
        for (JsonObject c : b.all("defect_codes"))
            if ((mpns.isEmpty() || mpns.contains(s(c, "item_mpn"))) && (makers.isEmpty() || makers.contains(s(c, "manufacturer_id"))))
                out.add(pick(c, "item_mpn", "defect_code", "defect_description"));
        return data(out);
    }

    /** Checks a claim's required fields; the problems, or none. */
    private static List<String> problems(JsonObject claim) {
        List<String> out = new ArrayList<>();
        JsonObject unit = claim == null ? null : claim.getAsJsonObject("unit_details");
        if (s(unit, "model_num") == null || s(unit, "model_num").isEmpty()) out.add("model number is required");
        if (s(unit, "serial_num") == null || s(unit, "serial_num").isEmpty()) out.add("serial number is required");
        if (claim == null || list(claim, "parts").size() == 0) out.add("at least one part is required");
        JsonObject customer = claim == null ? null : claim.getAsJsonObject("customer_details");
        if (s(customer, "last_name") == null || s(customer, "last_name").isEmpty()) out.add("customer last name is required");
        return out;
    }

    private Object submitClaim(Req r) {
        needServiceBench(r);
        JsonObject body = r.json(), claim = body.getAsJsonObject("claim");
        List<String> problems = problems(claim);
        if (!problems.isEmpty()) {
            JsonArray errors = new JsonArray();
            for (String p : problems) errors.add(obj("status", "422", "title", "Invalid claim", "detail", p, "code", "invalid", "message", p));
            throw fail(422, obj("errors", errors));
        }
        String num = "WC" + (70000 + b.all("claims").size() + 1);
        // Approved when the unit has an active coverage, the replacement parts paid; else rejected.
        JsonObject unit = claim.getAsJsonObject("unit_details"), unitWarranty = null;
        for (JsonObject w : b.all("warranty"))
            if (s(unit, "serial_num").equalsIgnoreCase(s(w, "serial_num")) && s(unit, "model_num").equalsIgnoreCase(s(w, "model"))) unitWarranty = w;
        boolean covered = false;
        for (String kind : new String[]{"standard", "extended"})
            for (JsonElement c : unitWarranty == null ? new JsonArray() : list(unitWarranty.getAsJsonObject("coverage"), kind))
                covered |= "Active".equalsIgnoreCase(s(c.getAsJsonObject(), "status"));
        double amount = 0;
        for (JsonElement e : list(claim, "parts")) amount += d(e.getAsJsonObject(), "replacement_part_price") * Math.max(1, i(e.getAsJsonObject(), "replacement_part_quantity"));
        String status = covered ? "Approved" : "Rejected", reason = covered ? null : "The unit has no active warranty coverage";
        JsonArray validation = new JsonArray();
        if (reason != null) validation.add(reason);
        JsonObject stored = claim.deepCopy(), saved = s(body, "claim_id") == null ? null : b.find("claims", "id", s(body, "claim_id"));
        if (saved != null) b.remove("claims", saved);
        stored.addProperty("id", saved != null ? i(saved, "id") : b.nextId("claims", "id"));
        stored.add("claim_details", obj("status", status, "claim_num", num, "claim_date", LocalDate.now() + "T00:00:00.000Z", "approved_amount", covered ? amount : 0,
                "reject_reason", reason, "validation_errors", validation));
        stored.addProperty("username", s(body, "username"));
        b.add("claims", stored);
        b.record("claim", body);
        JsonArray parts = new JsonArray();
        for (JsonElement e : list(claim, "parts"))
            parts.add(obj("replacement_item_mpn", s(e.getAsJsonObject(), "replacement_item_mpn"), "replacement_part_serial_num",
                    s(e.getAsJsonObject(), "replacement_part_serial_num"), "replacement_part_description", s(e.getAsJsonObject(), "replacement_item_mpn")));
        return data(obj("claim_num", num, "claim_status", status, "reject_reason", reason, "approved_amount", covered ? amount : 0,
                "validation_errors", validation, "parts", parts, "res", "OK"));
    }

    private Object saveClaim(Req r) {
        JsonObject body = r.json(), claim = body.has("claim") ? body.getAsJsonObject("claim").deepCopy() : new JsonObject();
        JsonObject existing = s(body, "claim_id") == null ? null : b.find("claims", "id", s(body, "claim_id"));
        if (existing != null) b.remove("claims", existing);
        claim.addProperty("id", existing != null ? i(existing, "id") : b.nextId("claims", "id"));
        claim.add("claim_details", obj("status", "Saved", "claim_date", LocalDate.now() + "T00:00:00.000Z"));
        claim.addProperty("username", s(body, "username"));
        b.add("claims", claim);
        b.record("saved_claim", body);
        return data(obj("id", s(claim, "id")));
    }

    private Object userClaims(Req r) {
        String email = r.q("user_email_address");
        JsonArray out = new JsonArray();
        for (JsonObject c : b.all("claims")) if (email != null && email.equalsIgnoreCase(s(c, "username"))) out.add(c);
        return data(out);
    }

    private Object updateClaim(Req r) {
        JsonObject c = b.need("claims", "id", r.var("id")), body = r.json();
        if ("Approved".equals(s(c.getAsJsonObject("claim_details"), "status"))) throw fail(422, "An approved claim cannot be changed");
        JsonObject claim = body.getAsJsonObject("claim");
        if (claim != null) for (String k : claim.keySet()) if (!k.equals("id") && !k.equals("claim_details")) c.add(k, claim.get(k));
        b.record("saved_claim", body);
        return data(c);
    }

    private Object getClaim(Req r) {
        needServiceBench(r);
        for (JsonObject c : b.all("claims"))
            if (r.var("num").equalsIgnoreCase(s(c.getAsJsonObject("claim_details"), "claim_num")) || r.var("num").equals(s(c, "id"))) return data(c);
        throw fail(404, "Claim " + r.var("num") + " not found");
    }

    private Object transferCode(Req r) {
        JsonObject c = b.need("claims", "id", s(r.json(), "id"));
        String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        c.addProperty("transfer_code", code);
        String html = "<p>Use transfer code <b>" + code + "</b> to import this claim in the app, or open <a href=\"LaunchBK://transfercode?code="
                + code + "\">LaunchBK://transfercode?code=" + code + "</a>.</p>";
        b.send(s(c, "username"), "Claim transfer code", html, code);
        return data(obj("subject", "Claim transfer code", "html_body", html));
    }

    private Object importClaim(Req r) {
        JsonObject c = b.need("claims", "transfer_code", r.var("code"));
        JsonObject copy = drop(c, "transfer_code");
        copy.addProperty("id", b.nextId("claims", "id"));
        c.remove("transfer_code");
        b.add("claims", copy);
        return data(copy);
    }

    // ---- modules and daily giveaway ------------------------------------------------------------

    private JsonObject caller(Req r) {
        String id = r.header("x-userid");
        return id == null || id.isEmpty() ? null : b.find("installs", "user_id", id);
    }

    private static int entries(JsonObject install) {
        return install == null || !install.has("giveaway_profile") ? 0 : 1 + list(install, "bonus_entries").size();
    }

    /**
     * The modules of a page: a module with "requires_ecommerce" shows only to e-commerce
     * customers, one with "branch_ids" only at those branches, one with display_start/display_end
     * only on those days (the preview date when given). Giveaway modules carry the caller's entries.
     */
    private Object modules(Req r) {
        JsonArray page = b.db.getAsJsonObject("modules").getAsJsonArray(String.valueOf(r.q("view_name")).toLowerCase());
        if (page == null) throw fail(404, "No page " + r.q("view_name"));
        String day = r.q("preview_date") != null ? r.q("preview_date").substring(0, Math.min(10, r.q("preview_date").length())) : LocalDate.now().toString();
        JsonObject me = caller(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : page) {
            JsonObject m = e.getAsJsonObject();
            if (b(m, "requires_ecommerce") && !"true".equals(r.q("has_ecommerce_account"))) continue;
            if (m.has("branch_ids") && !strings(list(m, "branch_ids")).contains(r.q("branch_id"))) continue;
            if (s(m, "display_start") != null && day.compareTo(s(m, "display_start")) < 0 || s(m, "display_end") != null && day.compareTo(s(m, "display_end")) > 0) continue;
            JsonObject o = drop(m, "requires_ecommerce", "branch_ids", "display_start", "display_end");
            if (String.valueOf(s(m, "module_name")).startsWith("dg") || "daily_giveaway".equals(s(m, "module_name"))) {
                JsonObject d = o.has("data") ? o.getAsJsonObject("data") : new JsonObject();
                List<String> bonus = me == null ? new ArrayList<>() : strings(list(me, "bonus_entries"));
                d.addProperty("registered", me != null && me.has("giveaway_profile"));
                d.addProperty("entry_bonus_earned", entries(me) > 0);
                d.addProperty("sponsor_bonus_earned", bonus.contains("SPONSOR"));
                d.addProperty("feature_bonus_earned", bonus.contains("FEATURE"));
                d.addProperty("weeks_points", entries(me));
                d.addProperty("bonus_points", bonus.size());
                d.addProperty("grand_prize_points", entries(me));
                o.add("data", d);
            }
            out.add(o);
        }
        return data(out);
    }

    /** The module catalog: each card and tool with its visibility and unlock code. */
    private Object catalog(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject m : b.all("catalog")) out.add(m);
        return data(out);
    }

    /** The giveaway profile PUT to userinfo: kept on the caller's install (x-userid). */
    static Object saveProfile(Backend b, Req r) {
        JsonObject me = r.header("x-userid") == null ? null : b.find("installs", "user_id", r.header("x-userid"));
        if (me == null) throw fail(401, "Register the app first");
        JsonObject profile = r.json();
        me.add("giveaway_profile", profile);
        b.record("giveaway_profile", profile);
        return data(view(me));
    }

    /** An install as userinfo returns it: its fields with the giveaway profile's fields on top. */
    static JsonObject view(JsonObject install) {
        JsonObject out = drop(install, "giveaway_profile", "bonus_entries", "launch_count");
        if (install.has("giveaway_profile"))
            for (String k : install.getAsJsonObject("giveaway_profile").keySet()) out.add(k, install.getAsJsonObject("giveaway_profile").get(k));
        return out;
    }

    /** The prize set, each prize with its draw date: draw_day is days from today in the data file. */
    private Object prizes(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject p : b.all("prizes")) {
            JsonObject o = drop(p, "draw_day");
            o.addProperty("date", LocalDate.now().plusDays(i(p, "draw_day")) + "T17:00:00.000Z");
            out.add(o);
        }
        JsonArray sets = new JsonArray();
        sets.add(obj("prizes", out));
        return data(sets);
    }

    private Object bonusEntry(Req r) {
        JsonObject me = caller(r), in = r.json();
        if (me == null || !me.has("giveaway_profile")) throw fail(401, "Enter the giveaway first");
        String entry = s(in, "entry_id");
        if (entry == null) throw fail(422, "entry_id is required");
        JsonArray done = list(me, "bonus_entries");
        if (strings(done).contains(entry)) throw fail(422, "This bonus entry was already earned");
        done.add(entry);
        me.add("bonus_entries", done);
        b.record("bonus_entry", in);
        return data(obj("status", 1, "entry_id", entry, "entries", entries(me)));
    }

    /** Players by entries, the data file's and the installs that entered; the caller's own summary. */
    private Object leaderboard(Req r) {
        List<JsonObject> players = new ArrayList<>();
        for (JsonObject p : b.all("leaderboard")) players.add(pick(p, "name", "entries"));
        for (JsonObject u : b.all("installs"))
            if (u.has("giveaway_profile")) {
                JsonObject pr = u.getAsJsonObject("giveaway_profile");
                String name = s(pr, "nickname") != null ? s(pr, "nickname") : s(pr, "first_name") != null ? s(pr, "first_name") : "Player " + s(u, "user_id");
                players.add(obj("name", name, "entries", entries(u)));
            }
        players.sort(Comparator.comparingInt((JsonObject p) -> i(p, "entries")).reversed());
        int top = r.q("top") == null ? players.size() : Integer.parseInt(r.q("top"));
        JsonObject me = caller(r);
        return data(obj("leaders", arr(players.subList(0, Math.min(top, players.size()))), "registered", me != null && me.has("giveaway_profile"),
                "entry_count", entries(me)));
    }
}
