package com.obrolio.services;

/**
 * The body of save_eula.json: the user's decision on the terms of use.
 */
public class EULAQuery {

    private boolean confirm;

    public EULAQuery(boolean confirm) {
        this.confirm = confirm;
    }

    public boolean isConfirm() {
        return confirm;
    }
}
