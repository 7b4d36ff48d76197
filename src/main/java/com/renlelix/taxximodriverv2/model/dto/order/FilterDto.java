/*
 * Holds ride filter criteria: five enum fields whose ANY value or null counts as no restriction,
 * plus a maximum passenger count where 0 or null counts as any. withDefaults builds a filter with
 * every criterion unrestricted, the copy constructor duplicates another filter field by field, and
 * countActiveFilters reports how many criteria actually restrict.
 */
package com.renlelix.taxximodriverv2.model.dto.order;

import com.renlelix.taxximodriverv2.enums.FilterEnum;

import java.io.Serializable;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FilterDto implements Serializable {
    private FilterEnum.Animal animal;
    private FilterEnum.Luggage luggage;
    private FilterEnum.SpecialTransport specialTransport;
    private FilterEnum.PaymentTerminal paymentTerminal;
    private FilterEnum.ChildrenChair childrenChair;
    private Integer maxPerson; // 0 means any


    /**
     * Returns a filter for which countActiveFilters gives 0.
     */
    public static FilterDto withDefaults() {
        return FilterDto.builder()
                .animal(FilterEnum.Animal.ANY)
                .luggage(FilterEnum.Luggage.ANY)
                .specialTransport(FilterEnum.SpecialTransport.ANY)
                .paymentTerminal(FilterEnum.PaymentTerminal.ANY)
                .childrenChair(FilterEnum.ChildrenChair.ANY)
                .maxPerson(0) //ANY
                .build();
    }

    /**
     * Field-by-field copy of enum and Integer values, which are immutable, so the copy shares no
     * mutable state with the source; passing null throws NullPointerException.
     */
    public FilterDto(FilterDto filterDto){
        this.animal=filterDto.getAnimal();
        this.luggage=filterDto.getLuggage();
        this.specialTransport=filterDto.getSpecialTransport();
        this.paymentTerminal=filterDto.getPaymentTerminal();
        this.childrenChair=filterDto.getChildrenChair();
        this.maxPerson=filterDto.getMaxPerson();
    }

    /**
     * Counts criteria that are neither null nor ANY (or 0 for maxPerson); for example, animal set
     * to a value other than ANY, maxPerson 4 and every other field ANY or null gives 2.
     */
    public long countActiveFilters(){
        return Stream.of(
                this.animal!=null && this.animal!= FilterEnum.Animal.ANY,
                this.luggage!=null && this.luggage!= FilterEnum.Luggage.ANY,
                this.specialTransport!=null && this.specialTransport!=FilterEnum.SpecialTransport.ANY,
                this.paymentTerminal!=null && this.paymentTerminal!=FilterEnum.PaymentTerminal.ANY,
                this.childrenChair!=null && this.childrenChair!=FilterEnum.ChildrenChair.ANY,
                this.maxPerson!=null && this.maxPerson!=0
        )
                .filter(b -> b)
                .count();
    }
}
