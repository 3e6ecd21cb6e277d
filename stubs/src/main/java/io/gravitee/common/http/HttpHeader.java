// Stand-in for the gateway's HttpHeader: a header name and its value.
package io.gravitee.common.http;

import lombok.Value;

@Value
public class HttpHeader {
    String name;
    String value;
}
