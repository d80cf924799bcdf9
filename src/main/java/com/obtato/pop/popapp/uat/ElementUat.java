/*
 * Holds one stored long per element attribute plus a record-level updatedAt, and tells whether an
 * incoming value is newer than the stored one. The record check needs a strictly greater value,
 * while every attribute check also accepts zero.
 */
package com.obtato.pop.popapp.uat;

public class ElementUat {
    public long updatedAt;
    public long x;
    public long y;
    public long w;
    public long h;
    public long linkTo;
    public long transition;
    public long gesture;
    public long autoLinkBack;

    /**
     * All nine parameters are longs bound by position, so swapping two still compiles silently.
     */
    public ElementUat(long updated_at, long x, long y, long w, long h, long link_to, long trans, long gesture, long autoLinkBack){
        this.updatedAt = updated_at;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.linkTo = link_to;
        this.transition = trans;
        this.gesture = gesture;
        this.autoLinkBack = autoLinkBack;
    }

    /**
     * Strictly greater only: equal gives false, and zero gets no special case, so isUpdated(0) is
     * true only when updatedAt is negative.
     */
    public boolean isUpdated(long updated_at){
        return (updated_at > this.updatedAt);
    }

    /**
     * Zero always counts as newer; otherwise the argument must exceed x. With x = 100, 100 gives
     * false and 101 gives true. The seven checks below follow this rule.
     */
    public boolean isXUpdate(long x_updated_at){
        return (x_updated_at == 0) || (x_updated_at > this.x);
    }

    public boolean isYUpdate(long y_updated_at){
        return (y_updated_at == 0) || (y_updated_at > this.y);
    }

    public boolean isWUpdate(long w_updated_at){
        return (w_updated_at == 0) || (w_updated_at > this.w);
    }

    public boolean isHUpdate(long h_updated_at){
        return (h_updated_at == 0) || (h_updated_at > this.h);
    }

    public boolean isLinkToUpdate(long link_updated_at){
        return (link_updated_at == 0) || (link_updated_at > this.linkTo);
    }

    public boolean isTransitionUpdate(long trans_updated_at){
        return (trans_updated_at == 0) || (trans_updated_at > this.transition);
    }

    public boolean isGestureUpdate(long g_updated_at){
        return (g_updated_at == 0) || (g_updated_at > this.gesture);
    }

    public boolean isAutoLinkBackUpdate(long a_updated_at){
        return (a_updated_at == 0) || (a_updated_at > this.autoLinkBack);
    }
}
