package com.obrolio.entities;

import com.obrolio.widgets.GnLogin;

import java.util.ArrayList;

import app.diagnostics.TagUtils;

/**
 * Special views activities like Login and "Reset password".
 */
public class EnSpecialViews {

    private GnLogin loginWidget;
    private String ticketPwReset;
    //If true, then if user go on login, then login is performed through offline
    private boolean offlineLogin = false;

    public GnLogin getLoginWidget() {
        return loginWidget;
    }

    public String getTicketPwReset() {
        return ticketPwReset;
    }

    public boolean isOfflineLogin() {
        return offlineLogin;
    }

    public void setIsOfflineLogin(boolean isOfflineLogin) {
        this.offlineLogin = isOfflineLogin;
    }

    public void setLoginWidget(GnLogin loginWidget) {
        this.loginWidget = loginWidget;
    }

    public void setTicketPwReset(String ticketPwReset) {
        ArrayList<?> params = TagUtils.matchGroups("ticket=(.+)", ticketPwReset);
        if (params != null) {
            this.ticketPwReset = (String) params.get(0);
        } else {
            this.ticketPwReset = "";
        }
    }
}
