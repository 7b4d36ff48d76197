/*
 * Holds one message with its text, creation time, sender type and sender name; Lombok generates
 * accessors, equals, hashCode, toString and both constructors.
 */
package com.renlelix.taxximodriverv2.model.dto.message;

import com.renlelix.taxximodriverv2.enums.MessageEnum;

import java.io.Serializable;
import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class MessageDispDriverDto implements Serializable {
    private Long id;
    private String message;
    private ZonedDateTime createdAt;
    /**
     * Primitive, so it stays false unless set.
     */
    private boolean iSent;
    private MessageEnum.FromType fromType;
    private String fromFirstName;
    private String fromLastName;
}
