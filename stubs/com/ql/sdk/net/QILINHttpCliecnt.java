// Stand-in for the QILIN aggregation SDK (the host that loads this SDK), written for this
// project so the adapter compiles and runs.
package com.ql.sdk.net;

/**
 * Holds the listener type for the host's HTTP requests (the misspelling is the host's own).
 */
public class QILINHttpCliecnt {

    /**
     * Receives the response body of a request, or a short failure message.
     */
    public interface AyHttpListener {
        void onSucc(String result);

        void onFail(String result);
    }
}
