/*
 * Carries whether to renew a plan and whether the target plan is pro.
 */
package com.obtato.pop.event;

public class RenewPlanEvent {
    public boolean renew;
    public boolean targetPro = false;

    public RenewPlanEvent(boolean renew, boolean targetPro) {
        this.renew = renew;
        this.targetPro = targetPro;
    }
}
