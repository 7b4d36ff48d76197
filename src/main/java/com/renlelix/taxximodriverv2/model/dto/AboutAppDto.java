/*
 * Holds about-the-app content text with its language; Lombok supplies accessors, equality, a
 * builder and constructors.
 */
package com.renlelix.taxximodriverv2.model.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class AboutAppDto implements Serializable {
    private String content;
    private String language;
}
