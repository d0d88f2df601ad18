package com.example.entity;

/**
 * Marks a block that can be sat on: a {@link SeatEntity} standing in such a block stays, one
 * standing anywhere else removes itself.
 */
public interface SeatProvider {
}
