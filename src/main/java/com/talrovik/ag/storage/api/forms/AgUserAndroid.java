/*
 * Extends AgUser with the data the launcher needs beyond the user itself: installable apps,
 * account date/time patterns, the replication endpoint and cookies, and upload limits. Each group
 * is its own nested bean. Only the applications list starts non-null; the other three stay null
 * until set, so callers must check them. NON_NULL drops null sections when the object is written.
 */
package com.talrovik.ag.storage.api.forms;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user as the server's api/ag/user answers it to the launcher: the user with its ACLs, plus
 * the apps it may install, its account's formats, where its data replicates and its upload limits.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AgUserAndroid extends AgUser {

    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty list, but setApplications accepts null, for example from a JSON null.
     */
    private List<AgAppAndroid> applications = new ArrayList<>();
    private AccountSettings accountSettings;
    private ReplicationDetails replicationDetails;
    private UserLimitsAndroid userLimits;

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    public List<AgAppAndroid> getApplications() {
        return applications;
    }

    public ReplicationDetails getReplicationDetails() {
        return replicationDetails;
    }

    public UserLimitsAndroid getUserLimits() {
        return userLimits;
    }

    public void setAccountSettings(final AccountSettings accountSettings) {
        this.accountSettings = accountSettings;
    }

    public void setApplications(final List<AgAppAndroid> applications) {
        this.applications = applications;
    }

    public void setReplicationDetails(final ReplicationDetails replicationDetails) {
        this.replicationDetails = replicationDetails;
    }

    public void setUserLimits(final UserLimitsAndroid userLimits) {
        this.userLimits = userLimits;
    }

    /**
     * The date and time patterns (SimpleDateFormat) of the user's account.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AccountSettings {

        /**
         * Patterns are stored as sent. Nothing here parses or validates them, so a bad pattern
         * fails only where it is used to format.
         */
        private String dateFormat;
        private String timeFormat;
        private String dateTimeFormat;

        public String getDateFormat() {
            return dateFormat;
        }

        public String getDateTimeFormat() {
            return dateTimeFormat;
        }

        public String getTimeFormat() {
            return timeFormat;
        }

        public void setDateFormat(final String dateFormat) {
            this.dateFormat = dateFormat;
        }

        public void setDateTimeFormat(final String dateTimeFormat) {
            this.dateTimeFormat = dateTimeFormat;
        }

        public void setTimeFormat(final String timeFormat) {
            this.timeFormat = timeFormat;
        }
    }

    /**
     * Where the user's documents replicate: the replication endpoint and the cookies that
     * authenticate the replicator there.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReplicationDetails {

        private String url;
        /**
         * Maps cookie names to values, kept exactly as received. The map is null when the server
         * sends none.
         */
        private Map<String, String> replicationCookies;

        public Map<String, String> getReplicationCookies() {
            return replicationCookies;
        }

        public String getUrl() {
            return url;
        }

        public void setReplicationCookies(final Map<String, String> replicationCookies) {
            this.replicationCookies = replicationCookies;
        }

        public void setUrl(final String url) {
            this.url = url;
        }
    }
}
