/*
 * Pairs a JSON path with a sensitivity type and masking settings; Lombok generates accessors,
 * equals, toString and a builder.
 */
package bap.plugins.encrypt.sensitive;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class JSONSensitive {
    String jsonPath;
    SensitiveTypeEnum type;
    int prefixNoMaskLen;
    int suffixNoMaskLen;
    String maskStr;
}
