/*
 * Groups integer seeds, a check code, retry and attempt limits, and header, content-type and
 * path-separator strings as shared interface constants.
 */
package com.alnolor.common;

public interface ProtocolConstants {
    int SEED_PRIMARY = 894682735;

    int SEED_SECONDARY = 36810081;

    int SEED_TERTIARY = -524238472;

    int SEED_QUATERNARY = 27;

    int CHECK_CODE = -225316140;

    int RETRY_LIMIT = 20;

    int MAX_ATTEMPTS = 20;

    String SIGNATURE_HEADER = "X-SIGNATURE";

    String CONTENT_TYPE = "\"application/x-alnolor\"";

    String PATH_SEPARATOR = "/";
}
