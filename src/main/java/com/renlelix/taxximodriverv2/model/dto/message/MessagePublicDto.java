/*
 * Holds one message with text, time and sender details but, unlike the two other message types
 * here, no order id or sent flag.
 */
package com.renlelix.taxximodriverv2.model.dto.message;

import com.renlelix.taxximodriverv2.enums.MessageEnum;

import java.io.Serializable;
import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessagePublicDto implements Serializable {

    /**
     * Boxed, so it stays null until set.
     */
    private Long id;
    private String message;
    private ZonedDateTime createdAt;
    private MessageEnum.FromType fromType;
    private String fromFirstName;
    private String fromLastName;
}
