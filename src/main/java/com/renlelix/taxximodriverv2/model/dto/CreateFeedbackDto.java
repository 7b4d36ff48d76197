/*
 * Wraps one feedback message string, creatable through the Lombok builder or either generated
 * constructor.
 */
package com.renlelix.taxximodriverv2.model.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
public class CreateFeedbackDto implements Serializable {
    private String message;
}
