/*
 * Checks a start-test request: a model name is present, all four test flags are set, and binVer is
 * given whenever OTA is on.
 */
package me.welvelor.vo;

import org.apache.commons.lang.StringUtils;

public class StartTestValidator {

    public static boolean isValidate(StartTestRequest request) {
        if (StringUtils.isBlank(request.getModelName()) || request.getGpio() == null || request.getUart() == null
                || request.getProduct() == null || request.getOta() == null) {
            return false;
        }
        // Example: ota false passes whatever binVer holds, and ota true with a blank binVer fails.
        return !request.getOta() || StringUtils.isNotBlank(request.getBinVer());
    }
}
