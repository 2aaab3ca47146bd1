/*
 * Runs the Nordic DFU library's firmware upload, and its notification opens FWUpdateActivity when
 * tapped.
 */
package com.fenneria.nrfUARTv2;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Служба обновления прошивки прибора (библиотека Nordic DFU) */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return FWUpdateActivity.class;
    }
}
