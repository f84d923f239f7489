/*
 * Resume object for UpdateInstaller.downloadApk: it stores the result, sets label's sign bit as
 * the Kotlin resume marker, and re-enters downloadApk with a null argument and itself.
 */
package app.apkupdate;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class UpdateCheckContinuation extends ContinuationImpl {

	public int label;
    public final UpdateInstaller owner;
    public Object result;

	public UpdateCheckContinuation(final UpdateInstaller p2,
                                   final ContinuationImpl completion) {
        super(completion);
        owner = p2;
    }

	@Override
	public final Object invokeSuspend(final Object $result) {
        this.result = $result;
        label |= Integer.MIN_VALUE;
        final Object r = owner.downloadApk(null, this);
        // A suspension marker and any real result are returned as they are.
        return r;
    }

}
