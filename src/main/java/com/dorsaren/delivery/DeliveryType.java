/*
 * Names the two delivery channels, PDN and CDN, as enum constants.
 */
package com.dorsaren.delivery;

public enum DeliveryType {
    PDN, CDN
}
