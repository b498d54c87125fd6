/*
 * Stand-in for Amazon's seller API (the retired MWS endpoints), which can't be had here: a small
 * HTTP server on 127.0.0.1 that serves every action the app calls from a seller data file it
 * loads (see seller-data.tsv beside it) and changes that state on the write actions. It checks
 * each request's Signature Version 2 with the developer secret it is given, and the seller id
 * and auth token against the accounts in the data. Run on its own:
 *   java stubs/server/sellerapi/SellerApiServer.java stubs/server/seller-data.tsv 8090 YOUR_MWS_SECRET_KEY
 */
package sellerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SellerApiServer {

    /**
     * Listing actions page after four members, far fewer than MWS, which returns up to 100 orders
     * a page for ListOrders.
     */
    static final int PAGE_SIZE = 4;

    public static class Product {
        public String seller, sku, asin, title, group, imageUrl, fulfilment;
        public int rank, quantity, newOffers;
        public double price, buyBoxPrice;
        public boolean buyBoxMine;
    }

    static class Order {
        String seller, id, status, marketplace;
        long purchased;
        List<String[]> items = new ArrayList<>(); // sku, quantity, amount or null
    }

    public static class Shipment {
        public String seller, id, name, status, destination, prepType;
        public String[] from; // name, line 1, city, state, postal code, country
        public List<int[]> counts = new ArrayList<>(); // sent, received, beside skus
        public List<String> skus = new ArrayList<>();
    }

    static class Report {
        String seller, id, requestId, type, content, status;
        long available;
    }

    private final String secret;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> channels = new HashMap<>();
    private final Map<String, String> reportStatus = new HashMap<>();
    private final Map<String, String[]> centers = new LinkedHashMap<>();
    private final List<Product> products = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Shipment> shipments = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();
    private final Map<String, Shipment> plans = new HashMap<>();
    private final Map<String, List<String>> pages = new HashMap<>();
    private double feePercent, feeFixed;
    private final Random random = new Random();
    private HttpServer server;

    public SellerApiServer(String secret) {
        this.secret = secret;
    }

    /** Loads a seller data file: one tab-separated record a line, # starts a comment. */
    public SellerApiServer load(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            addLine(line);
        }
        return this;
    }

    /** Adds one record in the data file's form; a record with the key of a stored one replaces it. */
    public synchronized void addLine(String line) {
        if (line.trim().isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] f = line.split("\t");
        switch (f[0]) {
            case "account":
                accounts.put(f[1], f[2]);
                break;
            case "marketplace":
                channels.put(f[1], f[2]);
                break;
            case "center":
                centers.put(f[1], f[2].split("\\|"));
                break;
            case "report":
                reportStatus.put(f[1], f[2]);
                break;
            case "fee":
                feePercent = Double.parseDouble(f[1]);
                feeFixed = Double.parseDouble(f[2]);
                break;
            case "product": {
                Product p = new Product();
                p.seller = f[1]; p.sku = f[2]; p.asin = f[3]; p.title = f[4]; p.group = f[5];
                p.imageUrl = f[6]; p.rank = Integer.parseInt(f[7]); p.price = Double.parseDouble(f[8]);
                p.quantity = Integer.parseInt(f[9]); p.fulfilment = f[10];
                p.buyBoxPrice = Double.parseDouble(f[11]); p.buyBoxMine = Boolean.parseBoolean(f[12]);
                p.newOffers = Integer.parseInt(f[13]);
                products.removeIf(o -> o.seller.equals(p.seller) && o.sku.equals(p.sku));
                products.add(p);
                break;
            }
            case "order": {
                Order o = new Order();
                o.seller = f[1]; o.id = f[2]; o.purchased = purchaseTime(f[3]); o.status = f[4]; o.marketplace = f[5];
                for (String item : f[6].split(",")) {
                    String[] parts = item.split(":");
                    o.items.add(new String[]{parts[0], parts[1], parts.length > 2 ? parts[2] : null});
                }
                orders.removeIf(old -> old.id.equals(o.id));
                orders.add(o);
                break;
            }
            case "shipment": {
                Shipment s = new Shipment();
                s.seller = f[1]; s.id = f[2]; s.name = f[3]; s.status = f[4]; s.destination = f[5];
                s.prepType = f[6]; s.from = f[7].split("\\|");
                for (String item : f[8].split(",")) {
                    String[] parts = item.split(":");
                    s.skus.add(parts[0]);
                    s.counts.add(new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
                }
                shipments.removeIf(old -> old.id.equals(s.id));
                shipments.add(s);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown record: " + line);
        }
    }

    /** "today" is halfway between the start of today and now; "3d" is three days before now. */
    static long purchaseTime(String age) {
        long now = System.currentTimeMillis();
        if (age.equals("today")) {
            long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            return midnight + (now - midnight) / 2;
        }
        if (age.equals("now")) {
            return now;
        }
        return now - Long.parseLong(age.substring(0, age.length() - 1)) * 24 * 3600 * 1000;
    }

    public synchronized Product product(String seller, String sku) {
        for (Product p : products) {
            if (p.seller.equals(seller) && p.sku.equals(sku)) {
                return p;
            }
        }
        return null;
    }

    public synchronized Shipment shipment(String id) {
        for (Shipment s : shipments) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- requests ------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Parameters are read from the query string only. MWS also took them form-encoded in a
        // POST body; here a body is used only as a feed's content in SubmitFeed.
        Map<String, String> params = new TreeMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        String answer;
        try {
            String refusal = refusal(exchange, params);
            if (refusal != null) {
                status = 403;
                answer = error(refusal.substring(0, refusal.indexOf(':')), refusal.substring(refusal.indexOf(':') + 2));
            } else {
                // Every request that passes the checks is answered, with no throttling. MWS
                // limited each action by a request quota and restore rate and answered
                // RequestThrottled beyond it.
                synchronized (this) {
                    answer = answer(params, body, exchange.getRequestHeaders().getFirst("Content-MD5"));
                }
            }
        } catch (ClientError e) {
            status = 400;
            answer = error(e.code, e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                answer.startsWith("<") ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static class ClientError extends RuntimeException {
        final String code;

        ClientError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Why the request is refused ("Code: message"), or null when it is signed and its seller known. */
    private String refusal(HttpExchange exchange, Map<String, String> params) {
        Map<String, String> signed = new TreeMap<>(params);
        String signature = signed.remove("Signature");
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> p : signed.entrySet()) {
            canonical.append(canonical.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(encode(p.getValue()));
        }
        String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ROOT);
        String toSign = exchange.getRequestMethod() + "\n" + host + "\n" + exchange.getRequestURI().getRawPath() + "\n" + canonical;
        // Only the signature, its method and the seller's token are checked. Timestamp age,
        // SignatureVersion and AWSAccessKeyId are not read, and one secret given at start signs
        // for every account. MWS chose the secret by AWSAccessKeyId and refused requests with a
        // stale timestamp.
        if (signature == null || !"HmacSHA256".equals(params.get("SignatureMethod")) || !signature.equals(sign(toSign))) {
            return "SignatureDoesNotMatch: The request signature we calculated does not match the signature you provided.";
        }
        String token = accounts.get(params.get("SellerId"));
        if (token == null || !token.equals(params.get("MWSAuthToken"))) {
            return "AccessDenied: Access to the seller's data was denied for this seller id and auth token.";
        }
        return null;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String answer(Map<String, String> q, byte[] body, String contentMD5) {
        String seller = q.get("SellerId");
        String action = q.get("Action");
        switch (action) {
            case "RequestReport": return requestReport(seller, q);
            case "GetReportRequestList": return reportRequestList(seller, q);
            case "GetReportList": return reportList(seller, q);
            case "GetReport": return report(seller, q);
            case "ListOrders": return listOrders(seller, q);
            case "ListOrderItems": return listOrderItems(seller, q);
            case "GetMatchingProduct": return matchingProduct(q);
            case "GetMyPriceForASIN": return myPrice(seller, q);
            case "GetMyFeesEstimate": return feesEstimate(q);
            case "GetCompetitivePricingForASIN": return competitivePricing(seller, q);
            case "ListMatchingProducts": return listMatchingProducts(q);
            case "ListInventorySupply": return inventorySupply(seller);
            case "ListInboundShipments": return inboundShipments(seller, q);
            case "ListInboundShipmentItems": return inboundShipmentItems(seller, q);
            case "CreateInboundShipmentPlan": return createPlan(seller, q);
            case "CreateInboundShipment": return createShipment(seller, q);
            case "GetPackageLabels": return packageLabels(seller, q);
            case "SubmitFeed": return submitFeed(seller, q, body, contentMD5);
            case "ListOrdersByNextToken":
            case "ListInventorySupplyByNextToken":
            case "ListInboundShipmentsByNextToken":
            case "ListInboundShipmentItemsByNextToken":
                return nextPage(action, q.get("NextToken"));
            default:
                throw new ClientError("InvalidParameterValue", "Unknown action " + action);
        }
    }

    // ---- answers -------------------------------------------------------------------------

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static long parseDate(String iso) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(iso).getTime();
        } catch (Exception e) {
            throw new ClientError("InvalidParameterValue", "Not an ISO 8601 date: " + iso);
        }
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String el(String tag, Object text) {
        return "<" + tag + ">" + xml(String.valueOf(text)) + "</" + tag + ">";
    }

    static String money(double amount) {
        // The currency is always USD whatever the marketplace, unlike MWS, which gives each
        // marketplace's own currency.
        return "<CurrencyCode>USD</CurrencyCode>" + el("Amount", String.format(Locale.US, "%.2f", amount));
    }

    static String response(String action, String result) {
        return "<?xml version=\"1.0\"?>\n<" + action + "Response><" + action + "Result>" + result
                + "</" + action + "Result><ResponseMetadata>" + el("RequestId", requestId()) + "</ResponseMetadata></"
                + action + "Response>\n";
    }

    static String requestId() {
        return Long.toHexString(Double.doubleToLongBits(Math.random()));
    }

    static String error(String code, String message) {
        return "<?xml version=\"1.0\"?>\n<ErrorResponse><Error><Type>Sender</Type>" + el("Code", code)
                + el("Message", message) + "</Error>" + el("RequestID", requestId()) + "</ErrorResponse>\n";
    }

    /** The numbered values of a list parameter, such as ASINList.ASIN.1, .2 ... */
    static List<String> list(Map<String, String> q, String prefix, String suffix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; q.containsKey(prefix + i + suffix); i++) {
            values.add(q.get(prefix + i + suffix));
        }
        return values;
    }

    /**
     * The first PAGE_SIZE members inside the list element the listing action answers with; the
     * rest wait under the NextToken that follows them.
     */
    private String page(String action, List<String> members) {
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < Math.min(PAGE_SIZE, members.size()); i++) {
            page.append(members.get(i));
        }
        String token = "";
        if (members.size() > PAGE_SIZE) {
            String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            pages.put(action + ":" + id, new ArrayList<>(members.subList(PAGE_SIZE, members.size())));
            token = el("NextToken", id);
        }
        switch (action) {
            case "ListOrders": return token + "<Orders>" + page + "</Orders>";
            case "ListInventorySupply": return "<InventorySupplyList>" + page + "</InventorySupplyList>" + token;
            case "ListInboundShipments": return "<ShipmentData>" + page + "</ShipmentData>" + token;
            default: return "<ItemData>" + page + "</ItemData>" + token;
        }
    }

    private String nextPage(String action, String token) {
        String base = action.replace("ByNextToken", "");
        List<String> members = pages.remove(base + ":" + token);
        if (members == null) {
            throw new ClientError("InvalidParameterValue", "Unknown NextToken " + token);
        }
        return response(action, page(base, members));
    }

    private String requestReport(String seller, Map<String, String> q) {
        Report r = new Report();
        r.seller = seller;
        r.type = q.get("ReportType");
        r.requestId = Integer.toString(50000 + reports.size() * 7 + random.nextInt(7));
        r.id = Long.toString(9000000000L + random.nextInt(1000000000));
        r.available = System.currentTimeMillis();
        r.status = reportStatus.get(seller);
        String marketplace = q.get("MarketplaceIdList.Id.1");
        if (r.type.equals("_GET_XML_ALL_ORDERS_DATA_BY_ORDER_DATE_")) {
            long start = q.containsKey("StartDate") ? parseDate(q.get("StartDate")) : 0;
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AmazonEnvelope><Header><DocumentVersion>1.00</DocumentVersion></Header><MessageType>AllOrdersReport</MessageType>");
            for (Order o : orders) {
                if (o.seller.equals(seller) && o.purchased >= start) {
                    xml.append("<Message><Order>").append(el("AmazonOrderID", o.id)).append(el("PurchaseDate", date(o.purchased)))
                            .append(el("OrderStatus", o.status)).append(el("SalesChannel", channels.get(o.marketplace)));
                    for (String[] item : o.items) {
                        Product p = product(seller, item[0]);
                        xml.append("<OrderItem>").append(el("ASIN", p.asin)).append(el("SKU", item[0])).append(el("Quantity", item[1]));
                        if (item[2] != null) {
                            xml.append("<ItemPrice><Component><Type>Principal</Type>").append(el("Amount", item[2])).append("</Component></ItemPrice>");
                        }
                        xml.append("</OrderItem>");
                    }
                    xml.append("</Order></Message>\n");
                }
            }
            r.content = xml.append("</AmazonEnvelope>\n").toString();
        } else if (r.type.equals("_GET_FLAT_FILE_OPEN_LISTINGS_DATA_")) {
            StringBuilder tsv = new StringBuilder("sku\tasin\tprice\tquantity\n");
            for (Product p : products) {
                if (p.seller.equals(seller)) {
                    tsv.append(p.sku).append('\t').append(p.asin).append('\t').append(String.format(Locale.US, "%.2f", p.price))
                            .append('\t').append(p.fulfilment.equals("MFN") ? Integer.toString(p.quantity) : "").append('\n');
                }
            }
            r.content = tsv.toString();
        } else {
            // Only these two report types are served; any other type MWS offers is refused here.
            throw new ClientError("InvalidParameterValue", "Report type not served: " + r.type);
        }
        reports.add(r);
        return response("RequestReport", "<ReportRequestInfo>" + el("ReportRequestId", r.requestId) + el("ReportType", r.type)
                + el("ReportProcessingStatus", "_SUBMITTED_") + "</ReportRequestInfo>");
    }

    private String reportRequestList(String seller, Map<String, String> q) {
        StringBuilder infos = new StringBuilder();
        for (String requestId : list(q, "ReportRequestIdList.Id.", "")) {
            for (Report r : reports) {
                if (r.requestId.equals(requestId) && r.seller.equals(seller)) {
                    boolean empty = r.content.startsWith("<") ? !r.content.contains("<Order>") : r.content.split("\n").length < 2;
                    infos.append("<ReportRequestInfo>").append(el("ReportRequestId", r.requestId)).append(el("ReportType", r.type))
                            .append(el("ReportProcessingStatus", r.status != null ? r.status : empty ? "_DONE_NO_DATA_" : "_DONE_"));
                    if (!empty && r.status == null) {
                        infos.append(el("GeneratedReportId", r.id));
                    }
                    infos.append("</ReportRequestInfo>");
                }
            }
        }
        return response("GetReportRequestList", infos.toString());
    }

    private String reportList(String seller, Map<String, String> q) {
        List<String> types = list(q, "ReportTypeList.Type.", "");
        StringBuilder infos = new StringBuilder();
        for (int i = reports.size() - 1; i >= 0; i--) {
            Report r = reports.get(i);
            // MaxCount and the date and acknowledgement filters are ignored, so every matching
            // report comes back at once. MWS returns ten by default, with HasNext and a NextToken
            // for the rest.
            if (r.seller.equals(seller) && r.status == null && (types.isEmpty() || types.contains(r.type))) {
                infos.append("<ReportInfo>").append(el("ReportId", r.id)).append(el("ReportType", r.type))
                        .append(el("ReportRequestId", r.requestId)).append(el("AvailableDate", date(r.available))).append("</ReportInfo>");
            }
        }
        return response("GetReportList", infos.toString());
    }

    private String report(String seller, Map<String, String> q) {
        for (Report r : reports) {
            if (r.id.equals(q.get("ReportId")) && r.seller.equals(seller)) {
                return r.content;
            }
        }
        throw new ClientError("InvalidParameterValue", "Unknown ReportId " + q.get("ReportId"));
    }

    private String listOrders(String seller, Map<String, String> q) {
        // Only CreatedAfter is read. A request with LastUpdatedAfter alone, which MWS accepts,
        // fails here with InvalidParameterValue, and filters such as OrderStatus and
        // FulfillmentChannel are ignored.
        long after = parseDate(q.get("CreatedAfter"));
        List<String> marketplaces = list(q, "MarketplaceId.Id.", "");
        List<Order> found = new ArrayList<>();
        for (Order o : orders) {
            if (o.seller.equals(seller) && o.purchased >= after && marketplaces.contains(o.marketplace)) {
                found.add(o);
            }
        }
        found.sort((a, b) -> Long.compare(a.purchased, b.purchased));
        List<String> members = new ArrayList<>();
        for (Order o : found) {
            members.add("<Order>" + el("AmazonOrderId", o.id) + el("PurchaseDate", date(o.purchased))
                    + el("OrderStatus", o.status) + el("SalesChannel", channels.get(o.marketplace)) + "</Order>");
        }
        return response("ListOrders", page("ListOrders", members));
    }

    private String listOrderItems(String seller, Map<String, String> q) {
        for (Order o : orders) {
            if (o.seller.equals(seller) && o.id.equals(q.get("AmazonOrderId"))) {
                StringBuilder items = new StringBuilder();
                for (String[] item : o.items) {
                    items.append("<OrderItem>").append(el("ASIN", product(seller, item[0]).asin)).append(el("SellerSKU", item[0]))
                            .append(el("QuantityOrdered", item[1]));
                    if (item[2] != null) {
                        items.append("<ItemPrice>").append(money(Double.parseDouble(item[2]))).append("</ItemPrice>");
                    }
                    items.append("</OrderItem>");
                }
                return response("ListOrderItems", el("AmazonOrderId", o.id) + "<OrderItems>" + items + "</OrderItems>");
            }
        }
        throw new ClientError("InvalidParameterValue", "Unknown AmazonOrderId " + q.get("AmazonOrderId"));
    }

    /** The catalogue entry of an ASIN: any listing of it. */
    private Product catalogue(String asin) {
        for (Product p : products) {
            if (p.asin.equals(asin)) {
                return p;
            }
        }
        return null;
    }

    private static String attributes(Product p) {
        return "<AttributeSets><ns2:ItemAttributes xml:lang=\"en-US\">" + el("ns2:ProductGroup", p.group)
                + (p.imageUrl.isEmpty() ? "" : "<ns2:SmallImage>" + el("ns2:URL", p.imageUrl) + "</ns2:SmallImage>") + el("ns2:Title", p.title)
                + "</ns2:ItemAttributes></AttributeSets>";
    }

    private static String salesRank(Product p) {
        return "<SalesRankings><SalesRank>" + el("ProductCategoryId", p.group.toLowerCase(Locale.ROOT).replace(' ', '_'))
                + el("Rank", p.rank) + "</SalesRank></SalesRankings>";
    }

    private String matchingProduct(Map<String, String> q) {
        StringBuilder results = new StringBuilder();
        for (String asin : list(q, "ASINList.ASIN.", "")) {
            Product p = catalogue(asin);
            if (p == null) {
                results.append("<GetMatchingProductResult ASIN=\"").append(xml(asin)).append("\" status=\"ClientError\">")
                        .append("<Error><Type>Sender</Type><Code>InvalidParameterValue</Code><Message>Invalid ASIN</Message></Error></GetMatchingProductResult>");
            } else {
                results.append("<GetMatchingProductResult ASIN=\"").append(xml(asin)).append("\" status=\"Success\"><Product>")
                        .append(attributes(p)).append(salesRank(p)).append("</Product></GetMatchingProductResult>");
            }
        }
        return "<?xml version=\"1.0\"?>\n<GetMatchingProductResponse>" + results + "</GetMatchingProductResponse>\n";
    }

    private Product offer(String seller, String asin) {
        for (Product p : products) {
            if (p.seller.equals(seller) && p.asin.equals(asin)) {
                return p;
            }
        }
        return null;
    }

    private String myPrice(String seller, Map<String, String> q) {
        StringBuilder results = new StringBuilder();
        for (String asin : list(q, "ASINList.ASIN.", "")) {
            Product p = offer(seller, asin);
            results.append("<GetMyPriceForASINResult ASIN=\"").append(xml(asin)).append("\" status=\"Success\"><Product><Offers>");
            // Only the listing price and SKU are given; MWS's answer also carries the landed
            // price, shipping and fulfilment channel.
            if (p != null && p.quantity > 0) {
                results.append("<Offer><BuyingPrice><ListingPrice>").append(money(p.price)).append("</ListingPrice></BuyingPrice>")
                        .append(el("SellerSKU", p.sku)).append("</Offer>");
            }
            results.append("</Offers></Product></GetMyPriceForASINResult>");
        }
        return "<?xml version=\"1.0\"?>\n<GetMyPriceForASINResponse>" + results + "</GetMyPriceForASINResponse>\n";
    }

    private String feesEstimate(Map<String, String> q) {
        String prefix = "FeesEstimateRequestList.FeesEstimateRequest.";
        StringBuilder results = new StringBuilder();
        for (int i = 1; q.containsKey(prefix + i + ".IdValue"); i++) {
            double price = Double.parseDouble(q.get(prefix + i + ".PriceToEstimateFees.ListingPrice.Amount"));
            // Every fee is one percentage of the price plus one fixed amount from the data file,
            // and only the total is returned. MWS works out fees per product and fulfilment and
            // itemises them in a fee detail list.
            double fee = Math.round((price * feePercent / 100 + feeFixed) * 100) / 100.0;
            results.append("<FeesEstimateResult><Status>Success</Status><FeesEstimateIdentifier>")
                    .append(el("MarketplaceId", q.get(prefix + i + ".MarketplaceId"))).append(el("IdType", q.get(prefix + i + ".IdType")))
                    .append(el("IdValue", q.get(prefix + i + ".IdValue")))
                    .append("<PriceToEstimateFees><ListingPrice>").append(money(price)).append("</ListingPrice></PriceToEstimateFees>")
                    .append(el("SellerInputIdentifier", q.get(prefix + i + ".Identifier"))).append("</FeesEstimateIdentifier>")
                    .append("<FeesEstimate><TotalFeesEstimate>").append(money(fee)).append("</TotalFeesEstimate></FeesEstimate>")
                    .append("</FeesEstimateResult>");
        }
        return response("GetMyFeesEstimate", "<FeesEstimateResultList>" + results + "</FeesEstimateResultList>");
    }

    private String competitivePricing(String seller, Map<String, String> q) {
        StringBuilder results = new StringBuilder();
        for (String asin : list(q, "ASINList.ASIN.", "")) {
            Product p = catalogue(asin);
            if (p == null) {
                results.append("<GetCompetitivePricingForASINResult ASIN=\"").append(xml(asin)).append("\" status=\"ClientError\"/>");
                continue;
            }
            Product mine = offer(seller, asin);
            results.append("<GetCompetitivePricingForASINResult ASIN=\"").append(xml(asin)).append("\" status=\"Success\"><Product>")
                    .append("<CompetitivePricing><CompetitivePrices><CompetitivePrice belongsToRequester=\"")
                    .append(mine != null && mine.buyBoxMine).append("\" condition=\"New\" subcondition=\"New\">")
                    .append("<CompetitivePriceId>1</CompetitivePriceId><Price><ListingPrice>")
                    .append(money(mine != null && mine.buyBoxMine ? mine.price : p.buyBoxPrice))
                    .append("</ListingPrice></Price></CompetitivePrice></CompetitivePrices><NumberOfOfferListings>")
                    .append("<OfferListingCount condition=\"New\">").append(p.newOffers).append("</OfferListingCount>")
                    .append("<OfferListingCount condition=\"Any\">").append(p.newOffers + 1).append("</OfferListingCount>")
                    .append("</NumberOfOfferListings></CompetitivePricing>").append(salesRank(p))
                    .append("</Product></GetCompetitivePricingForASINResult>");
        }
        return "<?xml version=\"1.0\"?>\n<GetCompetitivePricingForASINResponse>" + results + "</GetCompetitivePricingForASINResponse>\n";
    }

    private String listMatchingProducts(Map<String, String> q) {
        // A product matches only when its title contains every query word. This is not MWS's
        // catalogue search.
        String[] words = q.get("Query").toLowerCase(Locale.ROOT).trim().split("\\s+");
        StringBuilder found = new StringBuilder();
        List<String> seen = new ArrayList<>();
        for (Product p : products) {
            String title = p.title.toLowerCase(Locale.ROOT);
            boolean matches = seen.size() < 10 && !seen.contains(p.asin);
            for (String word : words) {
                matches &= title.contains(word);
            }
            if (matches) {
                seen.add(p.asin);
                found.append("<Product><Identifiers><MarketplaceASIN>").append(el("MarketplaceId", q.get("MarketplaceId")))
                        .append(el("ASIN", p.asin)).append("</MarketplaceASIN></Identifiers>").append(attributes(p))
                        .append(salesRank(p)).append("</Product>");
            }
        }
        return response("ListMatchingProducts", "<Products>" + found + "</Products>");
    }

    private String inventorySupply(String seller) {
        List<String> members = new ArrayList<>();
        for (Product p : products) {
            // Every FBA listing is returned, with total supply equal to in-stock quantity. The
            // SellerSkus and QueryStartDateTime filters, one of which MWS requires, are not read.
            if (p.seller.equals(seller) && p.fulfilment.equals("FBA")) {
                members.add("<member>" + el("SellerSKU", p.sku) + el("ASIN", p.asin) + el("TotalSupplyQuantity", p.quantity)
                        + el("InStockSupplyQuantity", p.quantity) + "</member>");
            }
        }
        return response("ListInventorySupply", page("ListInventorySupply", members));
    }

    private static String address(String tag, String[] a) {
        return "<" + tag + ">" + el("Name", a[0]) + el("AddressLine1", a[1]) + el("City", a[2]) + el("StateOrProvinceCode", a[3])
                + el("PostalCode", a[4]) + el("CountryCode", a[5]) + "</" + tag + ">";
    }

    private String inboundShipments(String seller, Map<String, String> q) {
        List<String> statuses = list(q, "ShipmentStatusList.member.", "");
        List<String> members = new ArrayList<>();
        for (Shipment s : shipments) {
            // Only ShipmentStatusList is read. A query by ShipmentIdList, which MWS accepts,
            // matches nothing here, because the status list is then empty.
            if (s.seller.equals(seller) && statuses.contains(s.status)) {
                members.add("<member>" + el("DestinationFulfillmentCenterId", s.destination) + el("LabelPrepType", s.prepType)
                        + address("ShipFromAddress", s.from) + el("ShipmentId", s.id) + el("ShipmentName", s.name)
                        + el("ShipmentStatus", s.status) + "</member>");
            }
        }
        return response("ListInboundShipments", page("ListInboundShipments", members));
    }

    private String inboundShipmentItems(String seller, Map<String, String> q) {
        List<String> members = new ArrayList<>();
        for (Shipment s : shipments) {
            if (s.seller.equals(seller) && (!q.containsKey("ShipmentId") || s.id.equals(q.get("ShipmentId")))) {
                for (int i = 0; i < s.skus.size(); i++) {
                    // The FulfillmentNetworkSKU is derived from the seller SKU's hash, so one SKU
                    // gets the same value for every seller; MWS assigns these itself.
                    members.add("<member>" + el("ShipmentId", s.id) + el("SellerSKU", s.skus.get(i))
                            + el("QuantityShipped", s.counts.get(i)[0]) + el("QuantityReceived", s.counts.get(i)[1])
                            + el("FulfillmentNetworkSKU", "X00" + Math.abs(s.skus.get(i).hashCode() % 10000000)) + "</member>");
                }
            }
        }
        return response("ListInboundShipmentItems", page("ListInboundShipmentItems", members));
    }

    private String newShipmentId() {
        StringBuilder id = new StringBuilder("FBA");
        for (int i = 0; i < 5; i++) {
            id.append((char) ('A' + random.nextInt(26)));
        }
        return id.append(100 + random.nextInt(900)).toString();
    }

    private String createPlan(String seller, Map<String, String> q) {
        String[] from = {q.get("ShipFromAddress.Name"), q.get("ShipFromAddress.AddressLine1"), q.get("ShipFromAddress.City"),
                q.get("ShipFromAddress.StateOrProvinceCode"), q.get("ShipFromAddress.PostalCode"), q.get("ShipFromAddress.CountryCode")};
        if (Arrays.asList(from).contains(null)) {
            throw new ClientError("InvalidParameterValue", "ShipFromAddress is incomplete");
        }
        Shipment plan = new Shipment();
        plan.seller = seller;
        plan.id = newShipmentId();
        plan.from = from;
        plan.prepType = "SELLER_LABEL".equals(q.get("LabelPrepPreference")) ? "SELLER_LABEL" : "AMAZON_LABEL";
        List<String> skus = list(q, "InboundShipmentPlanRequestItems.member.", ".SellerSKU");
        if (skus.isEmpty()) {
            throw new ClientError("InvalidParameterValue", "No items in the shipment plan request");
        }
        List<String> centerIds = new ArrayList<>(centers.keySet());
        // Exactly one plan is returned, its center picked by the hash of the SKU list. MWS can
        // split the items across several plans bound for different centers.
        plan.destination = centerIds.get(Math.abs(skus.hashCode()) % centerIds.size());
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < skus.size(); i++) {
            if (product(seller, skus.get(i)) == null) {
                throw new ClientError("InvalidParameterValue", "Unknown SellerSKU " + skus.get(i));
            }
            int quantity = Integer.parseInt(q.get("InboundShipmentPlanRequestItems.member." + (i + 1) + ".Quantity"));
            plan.skus.add(skus.get(i));
            plan.counts.add(new int[]{quantity, 0});
            items.append("<member>").append(el("FulfillmentNetworkSKU", "X00" + Math.abs(skus.get(i).hashCode() % 10000000)))
                    .append(el("Quantity", quantity)).append(el("SellerSKU", skus.get(i))).append("</member>");
        }
        plans.put(plan.id, plan);
        return response("CreateInboundShipmentPlan", "<InboundShipmentPlans><member>"
                + el("DestinationFulfillmentCenterId", plan.destination) + el("LabelPrepType", plan.prepType)
                + address("ShipToAddress", centers.get(plan.destination)) + "<Items>" + items + "</Items>"
                + el("ShipmentId", plan.id) + "</member></InboundShipmentPlans>");
    }

    private String createShipment(String seller, Map<String, String> q) {
        Shipment plan = plans.get(q.get("ShipmentId"));
        if (plan == null || !plan.seller.equals(seller)) {
            throw new ClientError("InvalidParameterValue", "No shipment plan with ShipmentId " + q.get("ShipmentId"));
        }
        String header = "InboundShipmentHeader.";
        Shipment s = new Shipment();
        s.seller = seller;
        s.id = plan.id;
        s.name = q.get(header + "ShipmentName");
        s.status = q.getOrDefault(header + "ShipmentStatus", "WORKING");
        s.destination = q.get(header + "DestinationFulfillmentCenterId");
        s.prepType = plan.prepType;
        s.from = new String[]{q.get(header + "ShipFromAddress.Name"), q.get(header + "ShipFromAddress.AddressLine1"),
                q.get(header + "ShipFromAddress.City"), q.get(header + "ShipFromAddress.StateOrProvinceCode"),
                q.get(header + "ShipFromAddress.PostalCode"), q.get(header + "ShipFromAddress.CountryCode")};
        List<String> skus = list(q, "InboundShipmentItems.member.", ".SellerSKU");
        for (int i = 0; i < skus.size(); i++) {
            s.skus.add(skus.get(i));
            s.counts.add(new int[]{Integer.parseInt(q.get("InboundShipmentItems.member." + (i + 1) + ".QuantityShipped")), 0});
        }
        if (s.name == null || s.destination == null || skus.isEmpty()) {
            throw new ClientError("InvalidParameterValue", "The shipment header or its items are missing");
        }
        plans.remove(s.id);
        shipments.add(s);
        return response("CreateInboundShipment", el("ShipmentId", s.id));
    }

    private String packageLabels(String seller, Map<String, String> q) {
        Shipment s = shipment(q.get("ShipmentId"));
        if (s == null || !s.seller.equals(seller)) {
            throw new ClientError("InvalidRequestException", "Shipment " + q.get("ShipmentId") + " can't be labelled. Reason: no such shipment");
        }
        if (!Arrays.asList("WORKING", "SHIPPED", "IN_TRANSIT").contains(s.status)) {
            throw new ClientError("InvalidRequestException", "Shipment " + s.id + " can't be labelled. Reason: its status is " + s.status);
        }
        List<String> lines = new ArrayList<>();
        lines.add("Package labels - " + q.get("PageType"));
        lines.add("Shipment " + s.id + ": " + s.name);
        lines.add("Ship to " + s.destination + (centers.containsKey(s.destination) ? ", " + String.join(", ", centers.get(s.destination)) : ""));
        lines.add("Ship from " + String.join(", ", s.from));
        for (int i = 0; i < s.skus.size(); i++) {
            lines.add("SKU " + s.skus.get(i) + " x " + s.counts.get(i)[0]);
        }
        try {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("PackageLabels_" + s.id + ".pdf"));
                // The PDF holds plain text lines, not the printable labels MWS returns.
                out.write(pdf(lines));
                out.closeEntry();
            }
            String checksum = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(zip.toByteArray()));
            return response("GetPackageLabels", "<TransportDocument>" + el("PdfDocument", Base64.getEncoder().encodeToString(zip.toByteArray()))
                    + el("Checksum", checksum) + "</TransportDocument>");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A one-page PDF with the given lines of text. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 750 Td 16 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private int feeds;

    private String submitFeed(String seller, Map<String, String> q, byte[] body, String contentMD5) {
        try {
            String md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
            if (!md5.equals(contentMD5) || !md5.equals(q.get("ContentMD5Value"))) {
                throw new ClientError("ContentMD5DoesNotMatch", "The Content-MD5 you specified did not match what was received");
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (!"_POST_PRODUCT_PRICING_DATA_".equals(q.get("FeedType"))) {
            throw new ClientError("InvalidParameterValue", "Feed type not served: " + q.get("FeedType"));
        }
        Matcher price = Pattern.compile("<SKU>(.*?)</SKU>\\s*<StandardPrice[^>]*>(.*?)</StandardPrice>")
                .matcher(new String(body, StandardCharsets.UTF_8));
        // The price feed takes effect at once, and no feed result is served. MWS processed feeds
        // later and reported the outcome through its feed submission calls.
        while (price.find()) {
            Product p = product(seller, price.group(1));
            if (p != null) {
                p.price = Double.parseDouble(price.group(2));
            }
        }
        feeds++;
        return response("SubmitFeed", "<FeedSubmissionInfo>" + el("FeedSubmissionId", 50000000 + feeds)
                + el("FeedType", q.get("FeedType")) + el("SubmittedDate", date(System.currentTimeMillis()))
                + el("FeedProcessingStatus", "_SUBMITTED_") + "</FeedSubmissionInfo>");
    }

    public static void main(String[] args) throws IOException {
        SellerApiServer api = new SellerApiServer(args.length > 2 ? args[2] : "YOUR_MWS_SECRET_KEY")
                .load(Paths.get(args.length > 0 ? args[0] : "stubs/server/seller-data.tsv"));
        int port = api.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("Seller-API stand-in on http://127.0.0.1:" + port);
    }
}
