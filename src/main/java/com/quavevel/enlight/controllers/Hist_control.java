/*
 * Keeps a process-wide undo history of edits, each recorded as one or more HistoryEntry objects on
 * a stack and tagged with a step number. Every push method tags its entries with currentIndex,
 * clears the redo stack, lets trimHistory discard the oldest step, then advances currentIndex so
 * the next push starts a new step. reset restores the empty state and the default limit of 30.
 */
package com.quavevel.enlight.controllers;

import android.graphics.Bitmap;

import com.quavevel.enlight.myPonto.Ponto;

import java.util.List;
import java.util.Stack;

public class Hist_control {

    private static Hist_control instance = null;

    /**
     * Step number given to the next push; it counts pushes since the last reset and is what
     * trimHistory compares with maxSize.
     */
    private int currentIndex;
    private int maxSize;
    private Bitmap currentBitmap;

    private Stack<HistoryEntry> undoStack;
    private Stack<HistoryEntry> redoStack;

    private Hist_control() {
        currentIndex = 0;
        maxSize = 30;
        currentBitmap = null;

        undoStack = new Stack<HistoryEntry>();
        redoStack = new Stack<HistoryEntry>();

        reset();
    }

    public static Hist_control getInstance() {
        if (instance == null)
            instance = new Hist_control();
        return instance;
    }

    /**
     * Once currentIndex reaches maxSize, maxSize grows by one, so this runs on every later push
     * and drops the entries of the oldest step. Any exception from the removal loop is swallowed.
     */
    private void trimHistory() {
        try {
            if (currentIndex >= this.maxSize) {
                maxSize++;
                // With maxSize 30, the 31st push (currentIndex 30) raises maxSize to 31 and
                // removes every entry sharing the bottom entry's stepId; entries are pushed with
                // rising stepIds, so the matching ones sit together from index 0.
                int oldest = undoStack.get(0).stepId;
                while (!undoStack.isEmpty() && undoStack.get(0).stepId == oldest) undoStack.remove(0);
            }
        } catch (Exception ignored) { }
    }

    public void reset() {
        currentIndex = 0;
        redoStack.clear();
        undoStack.clear();
        maxSize = 30;
    }


    public void pushBitmap(Bitmap b, Bitmap previous, boolean undo) {
        currentBitmap = previous;
        undoStack.push(new HistoryEntry(currentIndex, b, undo));
        redoStack.clear();
        trimHistory();
        currentIndex++;
    }

    public void pushPoints(List<Ponto> p, boolean undo) {
        try {
            // Every point gets its own entry with the same stepId, so trimHistory later drops the
            // whole list as one step.
            for(Ponto point : p) {
                undoStack.push(new HistoryEntry(currentIndex, point, undo));
            }
            redoStack.clear();
            trimHistory();
            currentIndex++;
        } catch (Exception ignored) {

        }
    }

    public void pushPoint(Ponto p, boolean undo) {
        HistoryEntry entry = new HistoryEntry(currentIndex, p, undo);
        undoStack.push(entry);
        redoStack.clear();
        trimHistory();
        currentIndex++;
    }

    public static class HistoryEntry {
        Bitmap bitmap;
        Ponto point;
        boolean isNew;
        /**
         * True only for entries built with a Bitmap, where point stays null; the Ponto constructor
         * leaves bitmap null and this false.
         */
        boolean hasBitmap = false;
        int stepId = -1;

        public HistoryEntry(int currentIndex, Bitmap b, boolean undo) {
            bitmap = b;
            isNew = undo;
            stepId = currentIndex;
            hasBitmap = true;
        }

        public HistoryEntry(int currentIndex, Ponto p, boolean undo) {
            stepId = currentIndex;
            point = p;
            isNew = undo;

        }
    }

}
