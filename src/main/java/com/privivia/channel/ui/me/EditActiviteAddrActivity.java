/*
 * Reuses the description editor unchanged and replaces only the fallback title used when no
 * "title" extra is given.
 */
package com.privivia.channel.ui.me;

/**
 * Edits an activity's detailed address: "data" is the address to start from, and the edited
 * address goes back under "data".
 */
public class EditActiviteAddrActivity extends EditActiviteDescActivity {

    @Override
    protected String defaultTitle() {
        return "详细地址";
    }
}
