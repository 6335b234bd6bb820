/*
 * Groups a char buffer with three int positions and a bits_left counter into one mutable record
 * with no behavior.
 */
package com.obvito.libwebeye;

class BS
{
    char[]  bitStream;
    int     start;
    int     p;
    int     end;
    int     bits_left;
};
