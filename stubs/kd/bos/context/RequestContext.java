// Stand-in for the host platform: the signed-in user, tenant and account of the current request.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** The host signs a user in. */
    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getAccountId() {
        return "account";
    }
}
