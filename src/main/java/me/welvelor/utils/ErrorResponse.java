/*
 * Error body that serializes to {"code":400} unless the code is changed.
 */
package me.welvelor.utils;

import lombok.Data;

@Data
public class ErrorResponse {
    private int code = 400;
}
