// Stand-in for the gateway's HttpHeader: a header name and its value.
package io.gravitee.common.http;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class HttpHeader {

    private final String name;
    private final String value;
}
