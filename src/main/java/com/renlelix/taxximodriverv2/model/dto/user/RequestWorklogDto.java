/*
 * Wraps one WorklogEnum.Status in a serializable Lombok class; it stays null unless the builder or
 * a setter fills it.
 */
package com.renlelix.taxximodriverv2.model.dto.user;

import com.renlelix.taxximodriverv2.enums.WorklogEnum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class RequestWorklogDto implements Serializable {
    private WorklogEnum.Status type;
}
