/*
 * Stand-in backend (not part of the app), catalog side: product search and typeahead, product
 * details, specs, documents, parts lists, where-used, supersessions, AHRI systems, prices, stock
 * near a place, the cart, branches, barcode rules, warranty lookup and the Google geocode and
 * static-map calls. Answers come from data.json (products, models, documents, branches, places,
 * warranty, ahri_systems, barcode_rules); the cart is kept per signed-in user.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static backend.Backend.*;

/**
 * Answers the catalog, price, stock, cart, branch, warranty and map requests by binding each path
 * to a handler through Backend.on; each handler reads the shared db collections through Backend's
 * all/find helpers and wraps its answer with data or obj. Single-segment literal paths such as
 * /api/product/search are registered before /api/product/{num}, which would also match them,
 * because dispatch takes the first route whose pattern matches. Products are looked up by any of
 * four keys through product, and supersession links are followed by successors and predecessors.
 * The carts collection is the only data this file changes, keyed by the signed-in customer's
 * email.
 */
final class Catalog {
    private final Backend b;

    private Catalog(Backend b) { this.b = b; }

    static void register(Backend b) {
        Catalog c = new Catalog(b);
        b.on("GET", "/api/product/search", c::search);
        b.on("GET", "/api/product/typeahead", c::typeahead);
        b.on("GET", "/api/product/model/typeahead", r -> data(c.models(r.q("q"), true)));
        b.on("GET", "/api/product/model/search", c::modelSearch);
        b.on("GET", "/api/product/documents/search", c::documentSearch);
        b.on("GET", "/api/product/documents/typeahead", c::familyTypeahead);
        b.on("GET", "/api/product/supersedes_typeahead", c::supersedesTypeahead);
        b.on("GET", "/api/product/associated", c::associated);
        b.on("GET", "/api/product/{num}/part_models", c::whereUsed);
        b.on("GET", "/api/product/{num}/part_models_typeahead", c::partTypeahead);
        b.on("GET", "/api/product/{num}/parts_list", c::partsList);
        b.on("GET", "/api/product/{num}/documents_with_metadata", c::productDocuments);
        b.on("GET", "/api/product/{num}/supersedes_history", c::supersedesHistory);
        b.on("GET", "/api/product/{num}/specs", c::specs);
        b.on("GET", "/api/product/{num}", c::detail);
        b.on("POST", "/api/enterprise-ahri/search", c::ahri);
        b.on("GET", "/api/v1/ecommerce/price", c::prices);
        b.on("GET", "/apps/contractor_assist/v1/inventory/nearby", c::nearby);
        b.on("POST", "/api/v1/ecommerce/cart/item", c::addToCart);
        b.on("GET", "/api/v1/ecommerce/cart/item/qty", r -> data(obj("cart_item_qty", c.cartCount(b.accounts.customer(r, true)))));
        b.on("GET", "/api/v1.1/branch", c::branches);
        b.on("GET", "/api/v1.1/branch/{id}", r -> data(c.branch(b.need("branches", "branch_id", r.var("id")), null, null)));
        b.on("GET", "/api/barcode/metadata", r -> b.db.get("barcode_rules"));
        b.on("GET", "/api/warranty", c::warranty);
        b.on("GET", "/maps/api/geocode/json", c::geocode);
        b.on("GET", "/maps/api/staticmap", c::staticMap);
    }

    // ---- products ------------------------------------------------------------------------------

    /** A product by product number, product id, item id or MPN. */
    JsonObject product(String key) {
        for (String f : new String[]{"product_num", "product_id", "item_id", "mpn"}) {
            JsonObject p = b.find("products", f, key);
            if (p != null) return p;
        }
        return null;
    }

    static int stock(JsonObject p, String branchId) {
        JsonObject st = p.getAsJsonObject("stock");
        return st == null || branchId == null || !st.has(branchId) ? 0 : st.get(branchId).getAsInt();
    }

    private String searchText(JsonObject p) {
        return String.join(" ", s(p, "product_num"), s(p, "mpn"), s(p, "title"), s(p, "brand_name"), String.valueOf(s(p, "category")), String.valueOf(s(p, "upc")));
    }

    /** Brands named in an fq filter such as BRAND:"Carrier" OR "Bryant". */
    private static Set<String> brands(String fq) {
        Set<String> out = new LinkedHashSet<>();
        if (fq == null) return out;
        Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(fq);
        while (m.find()) out.add(m.group(1).trim().toLowerCase());
        return out;
    }

    private JsonObject summary(JsonObject p, String branchId) {
        JsonObject o = pick(p, "item_id", "product_id", "title", "image_url", "product_num", "mpn", "brand_name", "call_outs");
        o.addProperty("has_supersedes", p.has("superseded_by") || !predecessors(s(p, "product_num")).isEmpty());
        o.addProperty("inventory", stock(p, branchId));
        return o;
    }

    private Object search(Req r) {
        String q = r.q("q") == null ? "" : r.q("q").trim();
        Set<String> brands = brands(r.q("fq"));
        boolean barcode = "BARCODE".equalsIgnoreCase(r.q("search_type"));
        boolean stockOnly = "true".equals(r.q("stock_only")) || "1".equals(r.q("stock_only"));
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : b.all("products")) {
            if (!brands.isEmpty() && !brands.contains(String.valueOf(s(p, "brand_name")).toLowerCase())) continue;
            if (stockOnly && stock(p, r.q("branch_id")) <= 0) continue;
            if (barcode ? q.equalsIgnoreCase(s(p, "upc")) || q.equalsIgnoreCase(s(p, "product_num")) || q.equalsIgnoreCase(s(p, "mpn"))
                    : matchesAll(searchText(p), q)) hits.add(p);
        }
        if (hits.isEmpty() && "true".equals(r.q("perform_fallback_searches")))
            for (JsonObject old : b.all("products"))
                if (q.equalsIgnoreCase(s(old, "product_num")) || q.equalsIgnoreCase(s(old, "mpn")))
                    for (JsonObject next : successors(old)) if (!hits.contains(next)) hits.add(next);
        return productResponse(hits, q, r);
    }

    private static boolean matchesAll(String text, String q) {
        for (String t : q.split("\\s+")) if (!t.isEmpty() && !has(text, t)) return false;
        return true;
    }

    private JsonObject productResponse(List<JsonObject> hits, String q, Req r) {
        int limit = r.q("limit") == null ? hits.size() : Math.max(0, Integer.parseInt(r.q("limit")));
        JsonArray items = new JsonArray();
        for (JsonObject p : hits.subList(0, Math.min(limit, hits.size()))) items.add(summary(p, r.q("branch_id")));
        boolean supersedes = false;
        for (JsonObject p : hits) supersedes |= p.has("superseded_by") || !predecessors(s(p, "product_num")).isEmpty();
        JsonObject included = obj("count", hits.size(), "has_alternatives", false, "has_supersedes", supersedes,
                "has_documents", !documents(q).isEmpty(), "has_parts_list", !q.isEmpty() && !models(q, false).isEmpty(),
                "is_serial_number", !q.isEmpty() && b.find("warranty", "serial_num", q) != null);
        return obj("included", included, "data", items);
    }

    /** Typeahead: products whose number, MPN or a title word starts with the text. */
    private Object typeahead(Req r) {
        String q = r.q("q") == null ? "" : r.q("q").trim().toLowerCase();
        String usage = r.q("ahri_usage");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject p : b.all("products")) {
            if (q.isEmpty() || usage != null && !usage.equalsIgnoreCase(s(p, "ahri_usage"))) continue;
            boolean match = String.valueOf(s(p, "product_num")).toLowerCase().startsWith(q) || String.valueOf(s(p, "mpn")).toLowerCase().startsWith(q);
            for (String w : String.valueOf(s(p, "title")).toLowerCase().split("\\W+")) match |= w.startsWith(q);
            if (match) hits.add(p);
        }
        return productResponse(hits, q, r);
    }

    private Object detail(Req r) {
        JsonObject p = product(r.var("num"));
        if (p == null) throw fail(404, "Product " + r.var("num") + " not found");
        JsonObject o = pick(p, "product_num", "product_name", "brand_name", "mpn", "item_id", "product_id", "long_description",
                "short_description", "description", "attributes", "image_url", "prop_65", "call_outs", "ahri_eligible");
        if (!o.has("product_name")) o.add("product_name", p.get("title"));
        if (p.has("specs")) o.add("specs", specList(p));
        o.addProperty("has_supersedes", p.has("superseded_by") || !predecessors(s(p, "product_num")).isEmpty());
        o.addProperty("has_documents", !productDocs(p).isEmpty());
        o.addProperty("has_specs", p.has("specs"));
        o.addProperty("has_parts_list", model(s(p, "mpn")) != null || model(s(p, "product_num")) != null);
        o.addProperty("has_ahri_certifications", b.find("ahri_systems", "outdoor_unit_model", s(p, "mpn")) != null);
        return data(o);
    }

    /** Specs as a list of one-entry objects, in the data file's order. */
    private static JsonArray specList(JsonObject p) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("specs").entrySet()) out.add(obj(e.getKey(), e.getValue()));
        return out;
    }

    private Object specs(Req r) {
        JsonObject p = product(r.var("num"));
        if (p == null || !p.has("specs")) throw fail(404, "No specs for " + r.var("num"));
        return data(specList(p));
    }

    private Object associated(Req r) {
        Set<JsonObject> found = new LinkedHashSet<>();
        for (String key : new String[]{"product_num", "outdoor_product_num", "indoor_product_num", "furnace_product_num"}) {
            JsonObject p = r.q(key) == null ? null : product(r.q(key));
            if (p != null) for (JsonElement a : list(p, "associated")) {
                JsonObject other = product(s(a.getAsJsonObject(), "product_num"));
                if (other != null && (r.q("brand_name") == null || r.q("brand_name").equalsIgnoreCase(s(other, "brand_name")))) {
                    JsonObject item = pick(other, "product_id", "item_id", "title", "image_url");
                    item.add("product_number", other.get("product_num"));
                    item.add("percentage", a.getAsJsonObject().get("percentage"));
                    item.add("notes", a.getAsJsonObject().get("notes"));
                    item.addProperty("inventory", stock(other, r.q("branch_id")));
                    found.add(item);
                }
            }
        }
        return data(arr(found));
    }

    // ---- supersessions -------------------------------------------------------------------------

    /** Products that a product was replaced by, in order (following the chain). */
    private List<JsonObject> successors(JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject next = product(s(p, "superseded_by")); next != null && !out.contains(next); next = product(s(next, "superseded_by")))
            out.add(next);
        return out;
    }

    private List<JsonObject> predecessors(String productNum) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : b.all("products")) if (productNum != null && productNum.equalsIgnoreCase(s(p, "superseded_by"))) out.add(p);
        return out;
    }

    private static JsonObject step(JsonObject from, JsonObject to, JsonObject described) {
        return obj("original_product_num", s(from, "product_num"), "replacement_product_num", s(to, "product_num"),
                "product_description", s(described, "title"), "item_id", s(described, "item_id"), "product_id", s(described, "product_id"));
    }

    private Object supersedesHistory(Req r) {
        JsonObject p = product(r.var("num"));
        if (p == null) throw fail(404, "Product " + r.var("num") + " not found");
        JsonArray before = new JsonArray(), after = new JsonArray();
        for (JsonObject old : predecessors(s(p, "product_num"))) before.add(step(old, p, old));
        JsonObject from = p;
        for (JsonObject next : successors(p)) { after.add(step(from, next, next)); from = next; }
        JsonObject info = pick(p, "product_num", "item_id", "product_id");
        info.add("product_description", p.get("title"));
        return data(obj("product", info, "preceded_by", before, "superseded_by", after));
    }

    private Object supersedesTypeahead(Req r) {
        String q = String.valueOf(r.q("part_number")).toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonObject p : b.all("products"))
            if (String.valueOf(s(p, "product_num")).toLowerCase().startsWith(q) && (p.has("superseded_by") || !predecessors(s(p, "product_num")).isEmpty()))
                out.add(obj("supersedes_part", s(p, "product_num"), "manufacturer", s(p, "brand_name")));
        return data(out);
    }

    // ---- models, parts lists, where-used --------------------------------------------------------

    JsonObject model(String num) { return num == null ? null : b.find("models", "model_num", num); }

    /** Models whose number or family starts with the text, or (not prefix) contains it. */
    private List<JsonObject> models(String q, boolean prefix) {
        List<JsonObject> out = new ArrayList<>();
        String t = q == null ? "" : q.trim().toLowerCase();
        for (JsonObject m : b.all("models")) {
            String num = String.valueOf(s(m, "model_num")).toLowerCase(), fam = String.valueOf(s(m, "model_family")).toLowerCase();
            if (!t.isEmpty() && (prefix ? num.startsWith(t) || fam.startsWith(t) : num.contains(t) || fam.contains(t)))
                out.add(prefix ? pick(m, "model_num", "model_description", "model_family", "brand") : m);
        }
        return out;
    }

    private JsonObject partItem(JsonObject part, JsonObject p) {
        JsonObject o = obj("part_num", s(part, "part_num"), "part_category", s(part, "part_category"), "is_critical_part", b(part, "is_critical_part"),
                "part_description", p == null ? s(part, "part_description") : s(p, "title"));
        if (p != null) {
            o.add("item_id", p.get("item_id"));
            o.add("product_id", p.get("product_id"));
            o.addProperty("has_supersedes", p.has("superseded_by") || !predecessors(s(p, "product_num")).isEmpty());
        }
        return o;
    }

    private JsonObject partInfo(JsonObject m) {
        JsonArray parts = new JsonArray();
        for (JsonElement e : list(m, "parts")) parts.add(partItem(e.getAsJsonObject(), product(s(e.getAsJsonObject(), "part_num"))));
        JsonObject o = pick(m, "model_num", "model_description", "brand");
        o.addProperty("has_documents", !documents(s(m, "model_family")).isEmpty());
        o.add("parts_list", parts);
        return o;
    }

    private Object modelSearch(Req r) {
        List<JsonObject> found = models(r.q("q"), false);
        if (found.isEmpty()) throw fail(404, "No parts list for " + r.q("q"));
        JsonArray out = new JsonArray();
        for (JsonObject m : found) out.add(partInfo(m));
        return data(out);
    }

    private Object partsList(Req r) {
        JsonObject m = model(r.var("num"));
        if (m == null) {
            JsonObject p = product(r.var("num"));
            m = p == null ? null : model(s(p, "mpn"));
        }
        if (m == null) throw fail(404, "No parts list for " + r.var("num"));
        return data(partInfo(m));
    }

    /** The part, then the models that use it, optionally only those whose number starts with model_start. */
    private Object whereUsed(Req r) {
        String part = r.var("num"), start = r.q("model_start");
        JsonObject p = product(part);
        JsonArray out = new JsonArray();
        out.add(obj("part_number", part, "part_description", p == null ? null : s(p, "title"), "has_supersedes", p != null && p.has("superseded_by")));
        for (JsonObject m : b.all("models"))
            for (JsonElement e : list(m, "parts"))
                if (part.equalsIgnoreCase(s(e.getAsJsonObject(), "part_num")) && (start == null || String.valueOf(s(m, "model_num")).toLowerCase().startsWith(start.toLowerCase())))
                    out.add(obj("part_number", part, "part_description", p == null ? null : s(p, "title"), "model_number", s(m, "model_num"),
                            "model_description", s(m, "model_description"), "brand", s(m, "brand"), "has_supersedes", p != null && p.has("superseded_by")));
        return data(out.size() > 1 ? out : new JsonArray());
    }

    private Object partTypeahead(Req r) {
        String q = r.var("num").toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonObject p : b.all("products"))
            if (String.valueOf(s(p, "product_num")).toLowerCase().startsWith(q))
                out.add(obj("part_number", s(p, "product_num"), "part_description", s(p, "title"), "manufacturer", s(p, "brand_name")));
        return data(out);
    }

    // ---- documents -----------------------------------------------------------------------------

    /** Documents whose title, file name or model family contains the text. */
    private List<JsonObject> documents(String q) {
        List<JsonObject> out = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) return out;
        for (JsonObject d : b.all("documents"))
            if (has(s(d, "document_model_family"), q.trim()) || has(s(d, "document_title"), q.trim()) || has(q, s(d, "document_model_family"))) out.add(d);
        return out;
    }

    private List<JsonObject> productDocs(JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : b.all("documents"))
            if (s(p, "product_num").equalsIgnoreCase(s(d, "product_num")) || s(p, "mpn") != null && has(s(p, "mpn"), s(d, "document_model_family"))) out.add(d);
        return out;
    }

    private static JsonObject docInfo(JsonObject d) {
        return pick(d, "document_title", "document_name", "document_url", "document_model_family");
    }

    /** The models (and products that stand for their own model) with documents that the text names. */
    private Object documentSearch(Req r) {
        String q = String.valueOf(r.q("q")).trim();
        JsonArray out = new JsonArray();
        for (JsonObject m : b.all("models"))
            if (!documents(s(m, "model_family")).isEmpty() && (has(s(m, "model_num"), q) || has(s(m, "model_family"), q)))
                out.add(pick(m, "model_num", "model_description", "model_family", "brand"));
        for (JsonObject p : b.all("products"))
            if (!productDocs(p).isEmpty() && model(s(p, "mpn")) == null && (has(s(p, "mpn"), q) || has(s(p, "product_num"), q)))
                out.add(obj("model_num", s(p, "mpn"), "model_description", s(p, "title"), "brand", s(p, "brand_name")));
        return data(out);
    }

    private Object familyTypeahead(Req r) {
        String q = String.valueOf(r.q("q")).trim().toLowerCase();
        Set<String> seen = new LinkedHashSet<>();
        JsonArray out = new JsonArray();
        for (JsonObject d : b.all("documents")) {
            String fam = s(d, "document_model_family");
            if (fam != null && fam.toLowerCase().startsWith(q) && seen.add(fam))
                out.add(obj("family_name", fam, "manufacturer", s(d, "manufacturer"), "highlighted", fam.equalsIgnoreCase(q)));
        }
        return data(out);
    }

    private Object productDocuments(Req r) {
        JsonObject p = product(r.var("num"));
        JsonObject m = model(r.var("num"));
        List<JsonObject> docs = p != null ? productDocs(p) : m != null ? documents(s(m, "model_family")) : new ArrayList<>();
        if (docs.isEmpty()) throw fail(404, "No documents for " + r.var("num"));
        JsonArray out = new JsonArray();
        for (JsonObject d : docs) out.add(docInfo(d));
        return data(obj("documents", out, "has_parts_list", m != null || p != null && model(s(p, "mpn")) != null));
    }

    // ---- AHRI ----------------------------------------------------------------------------------

    /**
     * Filters the AHRI systems: v2_cert_number is the certificate, outdoor_mpn the outdoor model,
     * brand the brand, system_type one of the system's kinds (StraightCool, CoolHeat, HeatPump,
     * HeatPumpHybrid, Packaged); NAME_min/NAME_max bound a numeric field (heating capacity in
     * thousands of BTU/h); any other key that names a field
     * of the system must equal it. Keys that name no field are search options and are ignored.
     */
    private Object ahri(Req r) {
        JsonObject q = r.json();
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject sys : b.all("ahri_systems")) {
            boolean ok = true;
            for (Map.Entry<String, JsonElement> e : q.entrySet()) {
                String k = e.getKey(), v = e.getValue().isJsonNull() ? null : e.getValue().getAsString();
                if (v == null || v.isEmpty()) continue;
                if (k.equals("v2_cert_number")) ok &= v.equals(s(sys, "ahri_certified_ref"));
                else if (k.equals("outdoor_mpn")) ok &= v.equalsIgnoreCase(s(sys, "outdoor_unit_model"));
                else if (k.equals("brand")) ok &= v.equalsIgnoreCase(s(sys, "brand_name"));
                else if (k.equals("system_type")) ok &= strings(list(sys, "system_kinds")).contains(v);
                else if (k.endsWith("_min") && sys.has(k.substring(0, k.length() - 4))) ok &= d(sys, k.substring(0, k.length() - 4)) >= Double.parseDouble(v) * unit(k);
                else if (k.endsWith("_max") && sys.has(k.substring(0, k.length() - 4))) ok &= d(sys, k.substring(0, k.length() - 4)) <= Double.parseDouble(v) * unit(k);
                else if (sys.has(k) && sys.get(k).isJsonPrimitive()) ok &= v.equalsIgnoreCase(s(sys, k));
            }
            if (ok) hits.add(sys);
        }
        if ("1".equals(s(q, "stock_only")) || "true".equals(s(q, "stock_only")))
            hits.removeIf(sys -> i(sys, "total_inventory") <= 0);
        return obj("included", obj("count", hits.size(), "total", b.all("ahri_systems").size()), "data", arr(hits));
    }

    /** Heating capacity bounds are asked in thousands of BTU/h. */
    private static double unit(String bound) {
        return bound.startsWith("output_heating_capacity") ? 1000 : 1;
    }

    // ---- prices, stock, cart -------------------------------------------------------------------

    private Object prices(Req r) {
        String account = r.q("customer_account_num");
        JsonObject acct = account == null ? null : b.find("accounts", "account_num", account);
        double multiplier = acct == null ? 1 : d(acct, "discount_multiplier");
        JsonArray out = new JsonArray();
        for (String id : new LinkedHashSet<>(r.qs("item_id"))) { // one price an item
            JsonObject p = product(id);
            JsonObject price = obj("item_id", id, "branch_id", r.q("branch_id"), "customer_account_num", account == null ? null : Long.valueOf(account));
            if (p == null) price.addProperty("errors", "Item " + id + " not found");
            else {
                double list = d(p, "list_price"), net = Math.round(list * multiplier * 100) / 100.0;
                price.addProperty("list_price", list);
                price.addProperty("net_price", net);
                price.addProperty("price", net);
                price.addProperty("trade_price", net);
                price.addProperty("replace_cost", net);
                price.addProperty("discount_multiplier", multiplier);
            }
            out.add(price);
        }
        return data(out);
    }

    private JsonObject branchStock(JsonObject p, JsonObject br, String id, double lat, double lon) {
        int q = stock(p, s(br, "branch_id"));
        return obj("item_id", id, "branch_id", s(br, "branch_id"), "branch_name", s(br, "branch_name"), "qty_on_hand", q, "qty_available", q,
                "branch_distance", (int) Math.round(miles(lat, lon, d(br, "latitude"), d(br, "longitude"))));
    }

    /** Stock of each item at the asked branches, then at the others within the radius by distance. */
    private Object nearby(Req r) {
        double lat = Double.parseDouble(r.q("latitude")), lon = Double.parseDouble(r.q("longitude"));
        double radius = r.q("radius") == null ? 100 : Double.parseDouble(r.q("radius"));
        boolean hideZeros = "true".equals(r.q("hide_zeros"));
        List<String> asked = r.qs("branch_id");
        List<JsonObject> branches = b.all("branches");
        branches.sort(Comparator.comparingDouble(br -> miles(lat, lon, d(br, "latitude"), d(br, "longitude"))));
        JsonArray out = new JsonArray();
        for (String id : r.qs("item_id")) {
            JsonObject p = product(id);
            if (p == null) continue;
            JsonArray list = new JsonArray();
            JsonObject preferred = null;
            int nearby = 0, total = 0;
            for (JsonObject br : branches) {
                JsonObject st = branchStock(p, br, id, lat, lon);
                int q = i(st, "qty_available");
                total += q;
                boolean isAsked = asked.contains(s(br, "branch_id"));
                if (isAsked && preferred == null) preferred = st;
                if (!isAsked && i(st, "branch_distance") > radius || hideZeros && q == 0) continue;
                nearby += q;
                list.add(st);
            }
            out.add(obj("item_id", id, "branch", list, "preferred_branch", preferred, "nearby_qty_on_hand", nearby, "nearby_qty_available", nearby,
                    "total_qty_on_hand", total, "total_qty_available", total, "is_realtime", true));
        }
        return obj("a", obj("count", out.size(), "total", out.size()), "data", out);
    }

    int cartCount(JsonObject customer) {
        int n = 0;
        for (JsonObject line : b.all("carts")) if (s(customer, "email").equalsIgnoreCase(s(line, "email"))) n += i(line, "qty");
        return n;
    }

    private Object addToCart(Req r) {
        JsonObject customer = b.accounts.customer(r, true);
        JsonArray items = list(r.json(), "cart_items");
        if (items.size() == 0) throw fail(422, "No cart items");
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            if (product(s(item, "product_id")) == null) throw fail(422, "Product " + s(item, "product_id") + " is not sold here");
            if (i(item, "qty") <= 0) throw fail(422, "Quantity must be at least 1");
        }
        for (JsonElement e : items) {
            JsonObject line = obj("email", s(customer, "email"), "product_id", s(e.getAsJsonObject(), "product_id"), "qty", i(e.getAsJsonObject(), "qty"));
            b.add("carts", line);
            b.record("cart_item", line);
        }
        return data(obj("cart_item_qty", cartCount(customer)));
    }

    // ---- branches ------------------------------------------------------------------------------

    private JsonObject branch(JsonObject br, Double lat, Double lon) {
        JsonObject o = drop(br);
        if (lat != null) o.addProperty("distance", (int) Math.round(miles(lat, lon, d(br, "latitude"), d(br, "longitude")) * 1609.344)); // metres, as Branch reads it
        return o;
    }

    /** Branches nearest first; branch_id, region_code, exclude_region_codes and limit filter them. */
    private Object branches(Req r) {
        double lat = Double.parseDouble(r.q("latitude")), lon = Double.parseDouble(r.q("longitude"));
        List<String> exclude = r.qs("exclude_region_codes");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject br : b.all("branches")) {
            if (r.q("branch_id") != null && !r.q("branch_id").equalsIgnoreCase(s(br, "branch_id"))) continue;
            if (r.q("region_code") != null && !r.q("region_code").equalsIgnoreCase(s(br, "region_code"))) continue;
            if (exclude.contains(s(br, "region_code"))) continue;
            found.add(br);
        }
        found.sort(Comparator.comparingDouble(br -> miles(lat, lon, d(br, "latitude"), d(br, "longitude"))));
        int limit = r.q("limit") == null ? found.size() : Integer.parseInt(r.q("limit"));
        JsonArray out = new JsonArray();
        for (JsonObject br : found.subList(0, Math.min(limit, found.size()))) out.add(branch(br, lat, lon));
        return data(out);
    }

    // ---- warranty (entitlement) ----------------------------------------------------------------

    /**
     * Looks a serial number up. Several models under one serial and no model_num give 422 with
     * a code and the models to choose from (meta.models); a last name that does not match gives
     * 422 with only a detail; none gives 404. The owner's name is masked unless the last name
     * was given.
     */
    private Object warranty(Req r) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject w : b.all("warranty"))
            if (String.valueOf(r.q("serial_num")).trim().equalsIgnoreCase(s(w, "serial_num"))
                    && (r.q("model_num") == null || r.q("model_num").equalsIgnoreCase(s(w, "model")))) found.add(w);
        if (found.isEmpty()) throw fail(404, "Serial number " + r.q("serial_num") + " not found");
        if (found.size() > 1) {
            JsonArray models = new JsonArray();
            for (JsonObject w : found) models.add(s(w, "model"));
            JsonObject body = error(422, "Several models use this serial number; choose one");
            body.getAsJsonArray("errors").get(0).getAsJsonObject().add("meta", obj("models", models));
            throw fail(422, body);
        }
        JsonObject w = found.get(0).deepCopy();
        if (!"claim_history".equals(r.q("include"))) w.remove("claim_history");
        JsonObject owner = w.getAsJsonObject("owner");
        String last = r.q("last_name");
        if (owner != null) {
            if (last != null && !last.trim().equalsIgnoreCase(s(owner, "last_name"))) {
                JsonObject body = error(422, "The last name does not match the registered owner");
                body.getAsJsonArray("errors").get(0).getAsJsonObject().remove("code");
                throw fail(422, body);
            }
            if (last == null) {
                owner.addProperty("first_name", mask(s(owner, "first_name")));
                owner.addProperty("last_name", mask(s(owner, "last_name")));
            }
            owner.addProperty("is_name_masked", last == null);
        }
        return data(w);
    }

    private static String mask(String name) { return name == null || name.isEmpty() ? name : name.charAt(0) + "."; }

    // ---- Google stand-ins ----------------------------------------------------------------------

    /** Geocoding from the data file's places: an address matches by ZIP code or city name. */
    private Object geocode(Req r) {
        // Google's geocoder resolves any address and answers a missing one with INVALID_REQUEST.
        // This stub finds only the places listed in the data file, matched by ZIP code or by a
        // city name within the text, and reads no parameter but address, so the key and any other
        // option are ignored.
        String address = String.valueOf(r.q("address")).trim();
        JsonArray results = new JsonArray();
        for (JsonObject pl : b.all("places"))
            if (address.equalsIgnoreCase(s(pl, "zip")) || address.contains(s(pl, "zip")) || has(address, s(pl, "city"))) {
                JsonArray comps = new JsonArray();
                comps.add(component(s(pl, "street_number"), "street_number"));
                comps.add(component(s(pl, "route"), "route"));
                comps.add(component(s(pl, "city"), "locality", "political"));
                comps.add(component(s(pl, "state"), "administrative_area_level_1", "political"));
                comps.add(component(s(pl, "country"), "country", "political"));
                comps.add(component(s(pl, "zip"), "postal_code"));
                // Each result here holds only address_components, formatted_address and
                // geometry.location, with the same text in long_name and short_name. Google's
                // results also carry fields such as place_id and types, and often shorten
                // short_name, for example a state given as its code.
                results.add(obj("address_components", comps, "formatted_address", s(pl, "city") + ", " + s(pl, "state") + " " + s(pl, "zip"),
                        "geometry", obj("location", obj("lat", d(pl, "lat"), "lng", d(pl, "lng")))));
            }
        return obj("status", results.size() > 0 ? "OK" : "ZERO_RESULTS", "results", results);
    }

    private static JsonObject component(String name, String... types) {
        return obj("long_name", name, "short_name", name, "types", types);
    }

    /** A plain map picture of the asked size (at most 640 px a side): grey ground, a red marker. */
    private Object staticMap(Req r) throws Exception {
        // Google requires size and also reads center, zoom, markers and scale. This stub reads
        // only size, falls back to 320x200 when size is missing or not of the form WxH, and draws
        // no map, only a flat ground with a dot in the middle.
        int w = 320, h = 200;
        Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(String.valueOf(r.q("size")));
        if (m.matches()) { w = Math.min(640, Integer.parseInt(m.group(1))); h = Math.min(640, Integer.parseInt(m.group(2))); }
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE5E3DF));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xFB250D));
        g.fillOval(w / 2 - 8, h / 2 - 8, 16, 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Always PNG in this stub, whatever format is asked, whereas Google honours the format
        // parameter.
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
