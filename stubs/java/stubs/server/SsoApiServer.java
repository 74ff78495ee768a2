// Stands in for the SSO server and the AG API server the app signs in to and loads its user from (no such server can
// be had here), and for the device-serial, mail and geocoding services it calls: a small working HTTPS server
// that answers from a data file of users. It also starts the replication stand-in and publishes the sample apps there.
// Start: see README.md, "Stand-ins".
package stubs.server;

import app.serialization.ColumnObjectMapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talrovik.ag.storage.api.entity.Action;
import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.api.entity.EntryAcl;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.UserEvent;
import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.TablesGeneratorImpl;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleTableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.RefTableType;
import com.talrovik.ag.storage.couch.service.generation.exception.ConfigurationXmlException;
import com.talrovik.ag.storage.couch.service.generation.exception.InvalidArchiveException;
import com.talrovik.ag.storage.couch.service.generation.parsers.xml.FileApplicationContainer;
import stubs.replication.ReplicationServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers, under one base URL (the app's {@code api.ApiPaths} setting):
 * <ul>
 * <li>SSO: {@code POST login.json}, {@code POST loginNfc.json}, {@code GET checkticket.json}, {@code POST reset_password.json},
 * {@code GET}/{@code PUT user.json}, {@code POST save_eula.json};
 * <li>AG API: {@code GET}/{@code POST api/ag/user}, {@code GET api/ag/user/install/<app>}, {@code GET api/ping},
 * {@code GET api/general/now}, {@code GET api/channel/count}, {@code POST api/ag/modifyRequests/touchDeletedModifyRequests},
 * {@code POST api/mail/send};
 * <li>the device-serial service ({@code POST mm/imei/create}, preference PREF_KEY_SERIAL_SERVICE) and geocoding
 * ({@code GET search}, {@code GET reverse}, preference PREF_KEY_NOMINATIM).
 * </ul>
 * Users, companies, the launcher's minimum version, disabled devices, terms of use and places come from the data file
 * (stubs/server/data.json); tickets, changed passwords, issued serials, installed apps, accepted terms and failed logins
 * are kept in {@code <work>/state.json}, mails in {@code <work>/mail}. A ticket is sent bare in the Authorization header.
 * Each app folder under the apps folder (layout/, values/, settings/common.xml, database/configuration.xml) is zipped
 * and put into the replication stand-in as a configuration set, and its configuration.xml's tables as table documents
 * (one per company whose users have the app); api/ag/user registers a session there whose channels are
 * the user's apps, company, device and commands, and hands its cookie out in replicationDetails, with the entry rights
 * of the user's role in each app.
 */
public final class SsoApiServer {
    private static final ObjectMapper JSON = new ColumnObjectMapper();
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Map<String, Object> data;
    private final File work;
    private final File apps;
    private final ReplicationServer replication;
    private final int replicationPort;
    private Map<String, Object> state = new LinkedHashMap<>();
    private HttpsServer https;

    @SuppressWarnings("unchecked")
    public SsoApiServer(File dataFile, File apps, File work, ReplicationServer replication, int replicationPort) throws IOException {
        this.data = JSON.readValue(dataFile, Map.class);
        this.apps = apps;
        this.work = work;
        this.replication = replication;
        this.replicationPort = replicationPort;
        work.mkdirs();
        File stateFile = new File(work, "state.json");
        if (stateFile.exists()) {
            state = JSON.readValue(stateFile, Map.class);
        }
    }

    /**
     * Arguments: [--port 443] [--replication-port 4984] [--data stubs/server/data.json] [--apps stubs/apps]
     * [--work target/stand-ins] [--keystore stubs/server/keystore.p12]; serves until the process ends.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>(Map.of("--port", "443", "--replication-port", "4984",
                "--data", "stubs/server/data.json", "--apps", "stubs/apps", "--work", "target/stand-ins",
                "--keystore", "stubs/server/keystore.p12"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        File work = new File(options.get("--work"));
        ReplicationServer replication = new ReplicationServer(new File(work, "replication"));
        int replicationPort = replication.start(Integer.parseInt(options.get("--replication-port")));
        SsoApiServer server = new SsoApiServer(new File(options.get("--data")), new File(options.get("--apps")), work,
                replication, replicationPort);
        List<String> published = server.publishApps();
        int port = server.start(Integer.parseInt(options.get("--port")), new File(options.get("--keystore")), "changeit");
        System.out.println("SSO/API server on https://localhost:" + port + "/ (apps " + published + "), replication server on http://localhost:"
                + replicationPort + "/<db>, work folder " + work.getAbsolutePath());
        Thread.currentThread().join();
    }

    /** Serves HTTPS on port of this machine (0: any free one) with the key store's key and returns the port. */
    public int start(int port, File keyStoreFile, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "sso api server");
            thread.setDaemon(true);
            return thread;
        }));
        https.createContext("/", this::handle);
        https.start();
        return https.getAddress().getPort();
    }

    public void stop() {
        https.stop(0);
    }

    // ---- configuration sets

    /**
     * Zips each app folder and puts it into the replication stand-in as configuration set, when its zip changed, and
     * the app's table documents, when they changed.
     */
    @SuppressWarnings("unchecked")
    public List<String> publishApps() throws IOException {
        List<String> names = new ArrayList<>();
        File[] folders = apps.listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            String appId = folder.getName();
            byte[] zip = zip(folder.toPath());
            String digest;
            try {
                digest = "sha1-" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(zip));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            Map<String, Object> stored = replication.get("configurationSet_" + appId);
            Object attachments = stored == null ? null : stored.get("_attachments");
            Object blob = attachments instanceof Map ? ((Map<String, Object>) attachments).get(appId + ".zip") : null;
            if (!(blob instanceof Map) || !digest.equals(((Map<String, Object>) blob).get("digest"))) {
                ConfigurationSet set = new ConfigurationSet(appId);
                set.setId("configurationSet_" + appId);
                set.setVersion(appVersion(appId));
                Map<String, Object> document = JSON.convertValue(set, Map.class);
                document.put("_attachments", Map.of(appId + ".zip",
                        Map.of("@type", "blob", "content_type", "application/zip", "data", Base64.getEncoder().encodeToString(zip))));
                replication.put(document);
            }
            publishTables(folder, appId);
            names.add(appId);
        }
        return names;
    }

    /**
     * Puts the tables the generator makes from the app's database/configuration.xml (names translated from its values
     * folders) into the replication stand-in as table documents, for each company with a user of the app: id
     * {@code <company>__<appId>__<table>}, fields as the app reads them into its Table; each only when it changed.
     */
    @SuppressWarnings("unchecked")
    private void publishTables(File folder, String appId) throws IOException {
        ApplicationContent content;
        try {
            content = new TablesGeneratorImpl().summarizeApplicationContent(new FileApplicationContainer(folder), false);
        } catch (InvalidArchiveException e) {
            throw new IOException("app " + appId + ": " + e.getMessage(), e);
        }
        if (content.getConfiguration() == null) {
            return;
        }
        Set<String> companies = new TreeSet<>();
        for (Map<String, Object> user : (List<Map<String, Object>>) data.getOrDefault("users", List.of())) {
            if (userApps(user).contains(appId)) {
                companies.add((String) user.get("company"));
            }
        }
        for (TableTemplate template : content.getConfiguration().toTableTemplates(content)) {
            for (String company : companies) {
                Table table = new Table();
                table.setId(company + "__" + appId + "__" + template.getName());
                table.setCompany(company);
                table.setAppId(appId);
                table.setName(template.getName());
                table.setNameI18n(template.getNameI18n());
                table.setColumns(template.getColumns());
                table.setHidden(template.isHidden());
                table.setBigData(template.isBigData());
                table.setBigDataFilterColumn(template.getBigDataFilterColumn());
                table.setEncrypt(template.isEncrypt());
                table.setReplicationType(template.getReplicationType());
                table.setHistoricize(template.getHistoricize());
                table.setNoErasableContent(template.isNoErasableContent());
                table.setMonitorable(template.isMonitorable());
                table.setAudit(template.getAudit() == null ? null : template.getAudit().toTableAudit());
                table.setRecordDataAccessFilter(template.getRecordDataAccessFilter() == null ? null : template.getRecordDataAccessFilter().toFilter(content));
                table.setRecordRoleAccessFilter(template.getRecordRoleAccessFilter() == null ? null : template.getRecordRoleAccessFilter().toFilter(content));
                table.setRecordUserAccessFilter(template.getRecordUserAccessFilter() == null ? null : template.getRecordUserAccessFilter().toFilter(content));
                table.setTableMenus(template.getTableMenus() == null ? null : template.getTableMenus().toTableMenus(content));
                table.setAllowedAcls(template.getAllowedAcls());
                table.setSsoUserSynchronization(template.getSsoUserSynchronization());
                Map<String, Object> document = JSON.convertValue(table, Map.class);
                // The server names a pointer's table by the id it gives that table, as the app looks it up.
                for (Map<String, Object> column : (List<Map<String, Object>>) document.getOrDefault("columns", List.of())) {
                    Object settings = column.get("settings");
                    Object reference = settings instanceof Map ? ((Map<String, Object>) settings).get("reference") : null;
                    String category = reference instanceof Map ? (String) ((Map<String, Object>) reference).get("category") : null;
                    if (category != null && category.startsWith(RefTableType.APPLICATION.value() + "$")) {
                        String refApp = RefTableType.readAppId(category);
                        ((Map<String, Object>) reference).put("category", company + "__" + (refApp == null ? appId : refApp) + "__"
                                + RefTableType.readTableName(category));
                    }
                }
                Map<String, Object> stored = replication.get(table.getId());
                if (stored != null) {
                    stored.remove("_deleted");
                }
                if (stored == null || !JSON.readTree(JSON.writeValueAsBytes(stored)).equals(JSON.readTree(JSON.writeValueAsBytes(document)))) {
                    replication.put(document);
                }
            }
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/'));
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The app_version string of the app's settings/common.xml; null without one. */
    private String appVersion(String appId) {
        File common = new File(apps, appId + "/settings/common.xml");
        try {
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(common).getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                if ("app_version".equalsIgnoreCase(((Element) strings.item(i)).getAttribute("name"))) {
                    return strings.item(i).getTextContent().trim();
                }
            }
        } catch (Exception e) {
            // no version
        }
        return null;
    }

    // ---- requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.equals("login.json") && method.equals("POST")) {
                    Map<?, ?> login = JSON.readValue(body, Map.class);
                    Map<String, Object> user = user("name", login.get("username"));
                    sendJson(exchange, 200, Map.of("loginStatus", login(user, user != null && login.get("password") != null
                            && login.get("password").equals(password(user)))));
                } else if (path.equals("loginNfc.json") && method.equals("POST")) {
                    String tag = new String(body, StandardCharsets.UTF_8).trim();
                    sendJson(exchange, 200, Map.of("loginStatus", login(user("nfc", tag), true)));
                } else if (path.equals("checkticket.json") && method.equals("GET")) {
                    Map<String, Object> user = ticketUser(exchange);
                    sendJson(exchange, 200, Map.of("checkTicketStatus", status(user == null ? "1" : "0",
                            user == null ? "ticket not valid" : "", "userId", user == null ? -1 : user.get("userId"))));
                } else if (path.equals("reset_password.json") && method.equals("POST")) {
                    sendJson(exchange, 200, Map.of("status", resetPassword(new String(body, StandardCharsets.UTF_8).trim(), baseUrl(exchange))));
                } else if (path.equals("user.json")) {
                    userJson(exchange, method, body);
                } else if (path.equals("save_eula.json") && method.equals("POST")) {
                    Map<String, Object> user = ticketUser(exchange);
                    if (user == null) {
                        sendJson(exchange, 401, status("401", "ticket not valid"));
                    } else {
                        section("gtcAccepted").put(name(user), Boolean.TRUE.equals(JSON.readValue(body, Map.class).get("confirm")));
                        saveState();
                        sendJson(exchange, 200, status("0", ""));
                    }
                } else if (path.equals("api/ag/user") || path.startsWith("api/ag/user/install/")) {
                    agUser(exchange, path, method, query, body);
                } else if (path.equals("api/ping")) {
                    send(exchange, 200, "text/plain", "pong".getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("api/general/now")) {
                    send(exchange, 200, "text/plain", String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("api/channel/count")) {
                    channelCount(exchange, query);
                } else if (path.equals("api/ag/modifyRequests/touchDeletedModifyRequests") && method.equals("POST")) {
                    touchRequests(exchange, body);
                } else if (path.equals("api/mail/send") && method.equals("POST")) {
                    mail(exchange, body);
                } else if (path.equals("mm/imei/create") && method.equals("POST")) {
                    serial(exchange, query);
                } else if (path.equals("reverse") && method.equals("GET")) {
                    reverse(exchange, query);
                } else if (path.equals("search") && method.equals("GET")) {
                    search(exchange, query);
                } else {
                    sendJson(exchange, 404, status("404", method + " " + path + " not found"));
                }
            }
        } catch (RuntimeException | IOException e) {
            sendJson(exchange, 400, status("400", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** The loginStatus of a login as user (null: unknown) whose secret is right or wrong; a right one gets a ticket. */
    private Map<String, Object> login(Map<String, Object> user, boolean secretRight) throws IOException {
        Map<String, Object> failures = section("failedLogins");
        String code = "0";
        String accStatus = "ACTIVE";
        int daysLeft = 0;
        if (user == null) {
            code = "1";
        } else if (!Boolean.TRUE.equals(user.getOrDefault("enabled", true))) {
            code = "4";
            accStatus = "DISABLED";
        } else if (((Number) failures.getOrDefault(name(user), 0)).intValue() >= ((Number) data.getOrDefault("maxLoginAttempts", 5)).intValue()) {
            code = "4";
            accStatus = "LOCKED";
        } else if (!secretRight) {
            failures.put(name(user), ((Number) failures.getOrDefault(name(user), 0)).intValue() + 1);
            code = "3";
        } else {
            daysLeft = (int) (((Number) data.getOrDefault("passwordMaxAgeDays", 90)).longValue()
                    - (System.currentTimeMillis() - passwordChanged(user)) / DAY);
            code = daysLeft <= 0 ? "30" : "0";
        }
        Map<String, Object> status = status(code, code.equals("0") ? "" : "fail");
        status.put("userId", user == null ? -1 : user.get("userId"));
        status.put("username", user == null ? "" : name(user));
        status.put("ticket", "");
        status.put("role", user == null ? "" : user.getOrDefault("role", "user"));
        status.put("passwordDaysLeft", daysLeft);
        status.put("minSecurity", user != null && Boolean.TRUE.equals(user.get("minSecurity")));
        status.put("accStatus", accStatus);
        boolean gtcAccepted = user != null && Boolean.TRUE.equals(section("gtcAccepted").getOrDefault(name(user), user.get("gtcAccepted")));
        status.put("obrolioGtcAccepted", gtcAccepted);
        if (code.equals("0")) {
            failures.remove(name(user));
            String ticket = UUID.randomUUID().toString();
            section("tickets").put(ticket, Map.of("user", name(user), "issued", System.currentTimeMillis()));
            status.put("ticket", ticket);
            status.put("language", Map.of("resourceId", user.getOrDefault("language", "en")));
            UserEvent change = new UserEvent();
            change.setType(UserEvent.UserEventType.PasswordChange);
            change.setTimestamp(passwordChanged(user));
            status.put("lastPasswordChange", change);
            if (!gtcAccepted && data.get("gtc") != null) {
                status.put("obrolioGtc", data.get("gtc"));
            }
        }
        saveState();
        return status;
    }

    /** A new ticket for a known user's name, sent in a reset mail; the answer the reset gets. */
    private Map<String, Object> resetPassword(String name, String baseUrl) throws IOException {
        Map<String, Object> user = user("name", name);
        if (user == null || !Boolean.TRUE.equals(user.getOrDefault("enabled", true))) {
            return status("1", "fail", "data", "user not found or disabled");
        }
        String ticket = UUID.randomUUID().toString();
        section("tickets").put(ticket, Map.of("user", name(user), "issued", System.currentTimeMillis()));
        saveState();
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("to", user.getOrDefault("email", name(user)));
        mail.put("subject", "Password reset");
        mail.put("body", "Set a new password: " + baseUrl + "reset?ticket=" + ticket);
        writeMail(mail);
        return status("0", "", "data", "mail sent");
    }

    /** GET: the ticket's account and trial state; PUT {password, userId}: a new password for the ticket's user. */
    @SuppressWarnings("unchecked")
    private void userJson(HttpExchange exchange, String method, byte[] body) throws IOException {
        Map<String, Object> user = ticketUser(exchange);
        if (user == null) {
            sendJson(exchange, 401, status("401", "ticket not valid"));
        } else if (method.equals("GET")) {
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("userId", user.get("userId"));
            account.put("userName", name(user));
            account.put("accountStatus", Boolean.TRUE.equals(user.getOrDefault("enabled", true)) ? "ACTIVE" : "DISABLED");
            account.put("trialCustomer", user.get("trialEnd") != null);
            account.put("trialEnd", user.get("trialEnd"));
            sendJson(exchange, 200, account);
        } else if (method.equals("PUT")) {
            Map<String, Object> change = JSON.readValue(body, Map.class);
            if (!String.valueOf(user.get("userId")).equals(String.valueOf(change.get("userId"))) || !(change.get("password") instanceof String)
                    || ((String) change.get("password")).isEmpty()) {
                sendJson(exchange, 200, Map.of("status", status("2", "fail")));
            } else {
                section("passwords").put(name(user), Map.of("password", change.get("password"), "changed", System.currentTimeMillis()));
                section("failedLogins").remove(name(user));
                saveState();
                sendJson(exchange, 200, Map.of("status", status("0", "")));
            }
        } else {
            sendJson(exchange, 405, status("405", method));
        }
    }

    /** api/ag/user (GET, or POST with the device's history) and api/ag/user/install/<app>: the user with its apps. */
    @SuppressWarnings("unchecked")
    private void agUser(HttpExchange exchange, String path, String method, Map<String, String> query, byte[] body) throws IOException {
        Map<String, Object> user = ticketUser(exchange);
        Map<String, Object> company = (Map<String, Object>) ((Map<String, Object>) data.getOrDefault("companies", Map.of()))
                .getOrDefault(user == null ? "" : user.get("company"), Map.of());
        double minLauncher = ((Number) data.getOrDefault("minLauncherVersion", 0)).doubleValue();
        String serial = query.getOrDefault("deviceSerialNumber", "");
        if (user == null) {
            sendJson(exchange, 401, status("401", "ticket not valid"));
        } else if (!Boolean.TRUE.equals(user.getOrDefault("enabled", true))) {
            sendJson(exchange, 401, status("8088", "account disabled"));
        } else if (Boolean.FALSE.equals(company.get("enabled"))) {
            sendJson(exchange, 403, status("1017", "disabled for company " + user.get("company")));
        } else if (number(query.get("launcherVersion")) < minLauncher) {
            sendJson(exchange, 403, status("1018", "launcher older than " + data.get("minLauncherVersion")));
        } else if (((List<Object>) data.getOrDefault("disabledDevices", List.of())).contains(serial)) {
            sendJson(exchange, 403, status("1020", "launcher disabled on this device"));
        } else {
            Map<String, Object> installed = (Map<String, Object>) section("installedApps").computeIfAbsent(name(user), key -> new LinkedHashMap<>());
            if (path.startsWith("api/ag/user/install/")) {
                String app = path.substring("api/ag/user/install/".length());
                if (!userApps(user).contains(app)) {
                    sendJson(exchange, 403, status("403", "app " + app + " not allowed"));
                    return;
                } else if (!new File(apps, app).isDirectory()) {
                    sendJson(exchange, 404, status("404", "app " + app + " not found"));
                    return;
                }
                installed.put(app, appVersion(app));
            } else if (method.equals("POST")) {
                Map<String, Object> history = JSON.readValue(body, Map.class);
                if (history.get("installedApps") instanceof Map) {
                    installed.clear();
                    installed.putAll((Map<String, Object>) history.get("installedApps"));
                }
            }
            saveState();
            sendJson(exchange, 200, agUserAndroid(user, serial, installed));
        }
    }

    private AgUserAndroid agUserAndroid(Map<String, Object> user, String serial, Map<String, Object> installed) throws IOException {
        AgUserAndroid answer = new AgUserAndroid();
        answer.setId("user_" + user.get("userId"));
        answer.setUserId(String.valueOf(user.get("userId")));
        answer.setUserName(name(user));
        answer.setCompany((String) user.get("company"));
        List<AgAppAndroid> appList = new ArrayList<>();
        List<String> channels = new ArrayList<>();
        for (String name : userApps(user)) {
            if (new File(apps, name).isDirectory()) {
                AgAppAndroid app = new AgAppAndroid();
                app.setName(name);
                app.setVersion(appVersion(name));
                app.setFilename(name + ".zip");
                app.setIsInstalled(installed.containsKey(name));
                appList.add(app);
                channels.add("app_" + name);
                answer.getEntryAcls().addAll(entryAcls(user, name));
            }
        }
        answer.setApplications(appList);
        String company = (String) user.get("company");
        channels.addAll(List.of("apptables_" + company + "_*", "appdata_" + company + "__*", "apptables_mainUser_*", "appdata_mainUser__*",
                "launcher_entry_update_requests_" + serial, "launcher_companyCommands_" + company, "launcher_generalCommands"));
        String session = (String) section("replicationSessions").computeIfAbsent(name(user), key -> UUID.randomUUID().toString());
        replication.addSession(session, name(user), channels);
        AgUserAndroid.ReplicationDetails details = new AgUserAndroid.ReplicationDetails();
        details.setUrl("http://localhost:" + replicationPort + "/" + company);
        details.setReplicationCookies(Map.of("session", session));
        answer.setReplicationDetails(details);
        saveState();
        return answer;
    }

    /**
     * The entry rights of the user's role in the app, as the generator reads the app's launcher roles: one per table of
     * the role, with the table id the tables are published under and the actions the role allows; none without the role.
     */
    private List<EntryAcl> entryAcls(Map<String, Object> user, String appId) throws IOException {
        List<EntryAcl> acls = new ArrayList<>();
        File configuration = new File(apps, appId + "/database/configuration.xml");
        try {
            for (RoleType role : configuration.isFile() ? new TablesGeneratorImpl().generateRoles(configuration, RolePlatform.LAUNCHER) : List.<RoleType>of()) {
                if (role.getId() != null && role.getId().equals(user.get("role"))) {
                    for (RoleTableType table : role.getTables()) {
                        EnumSet<Action> actions = EnumSet.noneOf(Action.class);
                        if (table.isCreate()) {
                            actions.add(Action.CREATE);
                        }
                        if (table.isRead()) {
                            actions.add(Action.READ);
                        }
                        if (table.isUpdate()) {
                            actions.add(Action.UPDATE);
                        }
                        if (table.isDelete()) {
                            actions.add(Action.DELETE);
                        }
                        acls.add(new EntryAcl(user.get("company") + "__" + appId + "__" + table.getId(), appId, actions));
                    }
                }
            }
        } catch (ConfigurationXmlException e) {
            throw new IOException("app " + appId + ": " + e.getMessage(), e);
        }
        return acls;
    }

    /** The live documents of an app's tables and rows in the replication stand-in: {"count": n}. */
    private void channelCount(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, Object> user = ticketUser(exchange);
        if (user == null) {
            sendJson(exchange, 401, status("401", "ticket not valid"));
        } else {
            String appId = query.getOrDefault("appId", "");
            sendJson(exchange, 200, Map.of("count", replication.count(List.of("apptables_" + user.get("company") + "_" + appId,
                    "appdata_" + user.get("company") + "__" + appId + "__*"))));
        }
    }

    /** For each request id: DOES_NOT_EXIST, DELETED, or IN_PROGRESS when the ticket's user made it (no state otherwise). */
    private void touchRequests(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, Object> user = ticketUser(exchange);
        if (user == null) {
            sendJson(exchange, 401, status("401", "ticket not valid"));
            return;
        }
        List<Map<String, Object>> answer = new ArrayList<>();
        for (Object id : JSON.readValue(body, List.class)) {
            Map<String, Object> document = replication.get(String.valueOf(id));
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("id", id);
            if (document == null) {
                state.put("stateInfo", "DOES_NOT_EXIST");
            } else if (Boolean.TRUE.equals(document.get("_deleted"))) {
                state.put("stateInfo", "DELETED");
            } else if (String.valueOf(user.get("userId")).equals(String.valueOf(document.get("userId")))) {
                state.put("stateInfo", "IN_PROGRESS");
            }
            answer.add(state);
        }
        sendJson(exchange, 200, answer);
    }

    /** Keeps a mail with a recipient in the mail folder. */
    @SuppressWarnings("unchecked")
    private void mail(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, Object> mail = JSON.readValue(body, Map.class);
        if (mail.get("to") == null || String.valueOf(mail.get("to")).isBlank()) {
            sendJson(exchange, 200, Map.of("type", "error", "message", "no recipient"));
        } else {
            writeMail(mail);
            sendJson(exchange, 200, Map.of("type", "success"));
        }
    }

    /** The device's serial (15 characters from "273"), the same for the same imei, after a 7-character prefix. */
    private void serial(HttpExchange exchange, Map<String, String> query) throws IOException {
        String imei = query.get("imei");
        if (imei == null || imei.isBlank()) {
            send(exchange, 400, "text/plain", "ERROR: imei missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> serials = section("serials");
        String serial = (String) serials.computeIfAbsent(imei, key -> String.format("273%012d", serials.size() + 1));
        saveState();
        send(exchange, 200, "text/plain", ("SERIAL:" + serial).getBytes(StandardCharsets.UTF_8));
    }

    /** The nearest place of the data file to lat/lon, as a reverse-geocoding answer. */
    @SuppressWarnings("unchecked")
    private void reverse(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Only the nearest place in the data file's fixed list counts, however far away it is, and
        // every other parameter, such as zoom or format, is ignored. Nominatim's reverse geocoding
        // instead looks up its map data and sets the answer's detail level by zoom.
        double lat = number(query.get("lat"));
        double lon = number(query.get("lon"));
        Map<String, Object> nearest = null;
        double best = Double.MAX_VALUE;
        for (Map<String, Object> place : (List<Map<String, Object>>) data.getOrDefault("places", List.of())) {
            double dLat = Math.toRadians(((Number) place.get("lat")).doubleValue() - lat);
            double dLon = Math.toRadians(((Number) place.get("lon")).doubleValue() - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        if (nearest == null || Double.isNaN(lat) || Double.isNaN(lon)) {
            sendJson(exchange, 200, Map.of("error", "Unable to geocode"));
            return;
        }
        Map<String, Object> address = new LinkedHashMap<>(nearest);
        address.remove("lat");
        address.remove("lon");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("lat", String.valueOf(nearest.get("lat")));
        answer.put("lon", String.valueOf(nearest.get("lon")));
        answer.put("display_name", address.values().stream().map(String::valueOf).collect(Collectors.joining(", ")));
        answer.put("address", address);
        sendJson(exchange, 200, answer);
    }

    /** The places of the data file whose address holds every word of q (at most limit), as a geocoding answer. */
    @SuppressWarnings("unchecked")
    private void search(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Only whole words are matched, split at spaces and commas, against the place's
        // non-coordinate values; a place matches only when it holds every word of q. Nominatim
        // instead runs its own free-text search over its map data.
        List<String> words = List.of(query.getOrDefault("q", "").toLowerCase().split("[\\s,]+"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> place : (List<Map<String, Object>>) data.getOrDefault("places", List.of())) {
            String address = place.entrySet().stream().filter(entry -> !entry.getKey().equals("lat") && !entry.getKey().equals("lon"))
                    .map(entry -> String.valueOf(entry.getValue())).collect(Collectors.joining(", "));
            // Any limit given is used as it stands, while Nominatim allows no more than 40
            // results.
            if (!words.get(0).isEmpty() && List.of(address.toLowerCase().split("[\\s,]+")).containsAll(words)
                    && found.size() < Integer.parseInt(query.getOrDefault("limit", "10"))) {
                // Each result carries only lat, lon and display_name. Nominatim's search results
                // also carry fields such as place_id, osm_type, osm_id, boundingbox and
                // importance.
                found.add(Map.of("lat", String.valueOf(place.get("lat")), "lon", String.valueOf(place.get("lon")), "display_name", address));
            }
        }
        sendJson(exchange, 200, found);
    }

    // ---- data and state

    @SuppressWarnings("unchecked")
    private Map<String, Object> user(String key, Object value) {
        for (Map<String, Object> user : (List<Map<String, Object>>) data.getOrDefault("users", List.of())) {
            if (value != null && value.equals(user.get(key))) {
                return user;
            }
        }
        return null;
    }

    private static String name(Map<String, Object> user) {
        return (String) user.get("name");
    }

    @SuppressWarnings("unchecked")
    private static List<String> userApps(Map<String, Object> user) {
        return (List<String>) user.getOrDefault("apps", List.of());
    }

    @SuppressWarnings("unchecked")
    private String password(Map<String, Object> user) {
        Map<String, Object> changed = (Map<String, Object>) section("passwords").get(name(user));
        return changed != null ? (String) changed.get("password") : (String) user.get("password");
    }

    @SuppressWarnings("unchecked")
    private long passwordChanged(Map<String, Object> user) {
        Map<String, Object> changed = (Map<String, Object>) section("passwords").get(name(user));
        Object at = changed != null ? changed.get("changed") : user.getOrDefault("passwordChanged", System.currentTimeMillis());
        return ((Number) at).longValue();
    }

    /** The user of the request's ticket, while the ticket is younger than the data file's ticketHours. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> ticketUser(HttpExchange exchange) {
        Map<String, Object> ticket = (Map<String, Object>) section("tickets").get(exchange.getRequestHeaders().getFirst("Authorization"));
        long maxAge = ((Number) data.getOrDefault("ticketHours", 24)).longValue() * 60 * 60 * 1000;
        if (ticket == null || System.currentTimeMillis() - ((Number) ticket.get("issued")).longValue() > maxAge) {
            return null;
        }
        return user("name", ticket.get("user"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String name) {
        return (Map<String, Object>) state.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    private void saveState() throws IOException {
        File temp = new File(work, "state.json.tmp");
        JSON.writerWithDefaultPrettyPrinter().writeValue(temp, state);
        Files.move(temp.toPath(), new File(work, "state.json").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private void writeMail(Map<String, Object> mail) throws IOException {
        File folder = new File(work, "mail");
        folder.mkdirs();
        JSON.writerWithDefaultPrettyPrinter().writeValue(new File(folder, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json"), mail);
    }

    // ---- helpers

    private static Map<String, Object> status(String code, String error, Object... more) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("code", code);
        status.put("error", error);
        status.put("errorDescription", error);
        for (int i = 0; i + 1 < more.length; i += 2) {
            status.put((String) more[i], more[i + 1]);
        }
        return status;
    }

    private static double number(String text) {
        try {
            return text == null ? Double.NaN : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String baseUrl(HttpExchange exchange) {
        return "https://" + exchange.getRequestHeaders().getFirst("Host") + "/";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
