/*
 * Pairs a WorklogEnum.RequestStatus with a WorklogEnum.Status in a serializable Lombok class whose
 * generated equals and hashCode compare both fields.
 */
package com.renlelix.taxximodriverv2.model.dto.user;

import com.renlelix.taxximodriverv2.enums.WorklogEnum;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class WorklogRequestApprovalDto implements Serializable {

    private WorklogEnum.RequestStatus status;
    private WorklogEnum.Status type;
}
