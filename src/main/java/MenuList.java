/*
 * Drives one on-screen list for a 128×160 canvas in one of several modes: a menu with selectable
 * option values (0), a wrapped text page (1), an animated score tally (2), a score table with
 * sideways-scrolling names (4), multi-tap text entry fields (5), a six-by-five grid of
 * two-character cells (6) and an icon list (7). init sizes the per-mode buffers and calls layout,
 * which sets the row height, visible window and scrollbar geometry. paint, clampScroll and both
 * key handlers read that shared geometry. refresh resets a mode's state before the list is shown,
 * and handleNavigation and handleKeypad move the selection, scroll position or text cursor between
 * paints. Timing compares GameEngine.clock against deadlines kept here for cursor blink, multi-tap
 * commit and name scrolling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuList {
   private GameEngine game;
   int menuKind;
   int mode;
   int variant;
   int selected;
   /**
    * Index of the input field being edited, counting only field items (ids 0 and -1); -1 means the
    * selection sits on a trailing non-field item with options, and typed keys are then ignored.
    */
   private int editRow;
   int itemCount;
   /**
    * Index of the first item in the visible window; the navigation code keeps it between 0 and
    * maxScroll.
    */
   private int scrollTop;
   /**
    * Key bit of the character still cycling under multi-tap, or -1 when no character is pending.
    */
   private int lastKey;
   /**
    * Position in the pressed key's character list; it is incremented before use, so the first
    * press after a reset to 0 picks entry 1.
    */
   private int charCycle;
   private int charPos;
   /**
    * top and bottom bound the scroll area in pixels and also the scrollbar track.
    */
   private int top;
   private int bottom;
   private int thumbHeight;
   /**
    * Whole rows that fit between top and bottom, later capped at itemCount.
    */
   private int visibleCount;
   private int maxScroll;
   private int itemHeight;
   private int listHeight;
   private int listTop;
   /**
    * Line offset of the scrolled header text in menuKind 17 input screens, moved by up and down
    * instead of the field selection.
    */
   private int editOffset;
   private Image headerImage;
   /**
    * Moment after which a pending multi-tap character is committed by paint.
    */
   private long commitDeadline;
   private long blinkDeadline;
   private long flashDeadline;
   boolean cursorVisible;
   private boolean completed;
   /**
    * True on a single paint roughly every 100 ms in modes 4 and 7, and false on the rest; each
    * true frame steps the name scrolling once.
    */
   private boolean flashing;
   int actionCode;
   int actionArg;
   int titleIndex;
   private int headerTextIndex;
   /**
    * Per-row pause counter and pixel offset for the sideways name scrolling in mode 4.
    */
   int[] scrollDelay;
   int[] scrollOffset;
   int[] itemIds;
   private String[] localLabels;
   String[][] rawLabels;
   /**
    * For each item, the index into itemOptions[item] of the option currently shown.
    */
   int[] valueIndex;
   private int[] rowY;
   int[] columnX;
   /**
    * Label indices of the values an item can cycle through; a non-null entry adds the value text
    * and animated arrows, and turns on left/right handling.
    */
   int[][] itemOptions;
   /**
    * Mode 5 keeps one buffer per field (16 chars for id 0, 64 for id -1, where 0 marks an empty
    * slot); mode 6 keeps six rows of ten chars, two per cell.
    */
   char[][] inputBuffers;
   // multi-tap characters for keys 0-9 (the last entry is never reached by a key)
   private static char[][] multiTapChars = new char[][]{{'0'}, {'1', '.', ',', '?', '!', '-', '\'', '"', ':', ';', '+', '_', '=', '@', '#', '$', '%', '&', '*', '(', ')', '<', '>', '/'}, {'2', 'A', 'B', 'C'}, {'3', 'D', 'E', 'F'}, {'4', 'G', 'H', 'I'}, {'5', 'J', 'K', 'L'}, {'6', 'M', 'N', 'O'}, {'7', 'P', 'Q', 'R', 'S'}, {'8', 'T', 'U', 'V'}, {'9', 'W', 'X', 'Y', 'Z'}, {' '}};

   /**
    * Builds an itemless mode 3 list with action code 6 and title index 0.
    */
   MenuList(GameEngine game, int labelIndex, int actionArg) {
      this.init(game, 0, new int[0], 6, actionArg, 3);
   }

   MenuList(GameEngine game, int titleIndex, int actionCode, int actionArg, int mode) {
      this.init(game, titleIndex, new int[0], actionCode, actionArg, mode);
   }

   MenuList(GameEngine game, int titleIndex, int[] itemIds, int actionCode, int actionArg, int mode) {
      this.init(game, titleIndex, itemIds, actionCode, actionArg, mode);
   }

   /**
    * Wraps a single text label as a mode 1 page.
    */
   MenuList(GameEngine game, int titleIndex, int textIndex, int actionCode, int actionArg, int unused) {
      this.init(game, titleIndex, new int[]{textIndex}, actionCode, actionArg, 1);
   }

   private void init(GameEngine game, int titleIndex, int[] itemIds, int actionCode, int actionArg, int mode) {
      this.game = game;
      this.titleIndex = titleIndex;
      this.itemIds = itemIds;
      this.mode = mode;
      int count = this.itemIds.length;
      this.itemOptions = new int[count][];
      this.valueIndex = new int[count];
      this.actionCode = actionCode;
      this.actionArg = actionArg;
      // Only the score table scrolls names, so only mode 4 needs the per-row scroll state.
      if(mode == 4) {
         this.scrollOffset = new int[count];
         this.scrollDelay = new int[count];
      }

      int col;
      int row;
      // Grid columns sit at x = 24 + 21c (24, 45, 66, 87, 108) and rows at y = 34 + 17r (34 to
      // 119), so each cell is 21 by 17 pixels around its centre.
      if(mode == 6) {
         this.columnX = new int[5];
         this.rowY = new int[6];

         for(row = 0; row < 5; ++row) {
            this.columnX[row] = 24 + row * 21;
         }

         for(row = 0; row < 6; ++row) {
            this.rowY[row] = 34 + row * 17;
         }

         this.inputBuffers = new char[6][];

         // Every slot starts as '0', which paint shows as an empty cell.
         for(row = 0; row < 6; ++row) {
            this.inputBuffers[row] = new char[10];

            for(col = 0; col < 10; ++col) {
               this.inputBuffers[row][col] = 48;
            }
         }

         this.lastKey = -1;
         this.charCycle = -1;
      } else if(mode == 5) {
         // Collects the field items in order, so buffer k belongs to the k-th item whose id is 0
         // or -1; for example, ids {5, 0, 7, -1} give buffers of 16 and 64 chars.
         row = 0;
         int[] fieldTypes = new int[count];

         for(col = 0; col < count; ++col) {
            if(this.itemIds[col] == 0 || this.itemIds[col] == -1) {
               fieldTypes[row++] = this.itemIds[col];
            }
         }

         this.inputBuffers = new char[row][];

         for(col = 0; col < row; ++col) {
            if(fieldTypes[col] == -1) {
               this.inputBuffers[col] = new char[64];
            } else {
               this.inputBuffers[col] = new char[16];
            }
         }

         this.lastKey = -1;
         this.charCycle = 0;
      }

      // layout needs mode and itemIds set, so it runs last.
      this.layout(count);
   }

   final void paint(Graphics graphics) {
      // Each paint starts from a full-screen clip, because the branches below narrow it.
      graphics.setClip(0, 0, 128, 160);
      if(this.mode != 6 && this.mode != 5) {
         if(this.mode == 4 || this.mode == 7) {
            if(this.flashDeadline < GameEngine.clock) {
               this.flashing = true;
               this.flashDeadline = GameEngine.clock + 100L;
            } else {
               this.flashing = false;
            }
         }
      } else {
         // Typing in modes 5 and 6 commits a pending character after two idle seconds, which lets
         // the same key start the next character.
         if(this.commitDeadline < GameEngine.clock && this.lastKey != -1) {
            this.advanceCursor();
            this.commitDeadline = GameEngine.clock + 2000L;
         }

         if(this.blinkDeadline < GameEngine.clock) {
            this.cursorVisible = !this.cursorVisible;
            // The cursor is shown for 150 ms and hidden for 300 ms.
            this.blinkDeadline = GameEngine.clock + (this.cursorVisible?150:300);
         }
      }

      // With scrolling, content is drawn from a virtual origin shifted up by scrollTop rows, so
      // item i always lies at originY + i * itemHeight.
      int originY = this.maxScroll > 0?this.listTop - this.itemHeight * this.scrollTop:this.listTop;
      int listHeight = this.listHeight;
      if(this.maxScroll > 0) {
         graphics.setColor(3701396);
         graphics.clipRect(0, this.top, 128, this.bottom - this.top + 1);
         graphics.drawRect(121, this.top, 4, this.bottom - this.top);
         int thumbY;
         if(this.mode == 5 && this.menuKind == 17) {
            thumbY = this.top + this.editOffset * this.thumbHeight;
         } else if(this.maxScroll == this.scrollTop) {
            thumbY = this.bottom - this.thumbHeight;
         } else {
            // Fixed-point with 8 fraction bits: a 120-pixel track with maxScroll 3 gives 30720 / 4
            // = 7680 per step, so scrollTop 2 puts the thumb 15360 >> 8 = 60 pixels down.
            thumbY = this.top + (this.scrollTop * ((this.bottom - this.top << 8) / (this.maxScroll + 1)) >> 8);
         }

         graphics.fillRect(121, thumbY, 4, this.thumbHeight);
         graphics.setClip(0, 0, 128, 160);
      }

      if(this.headerImage != null) {
         int imageY;
         // The image sits 28 pixels above the list; if that leaves less than 15 pixels of top
         // margin, the image, content and clip height all move down together, e.g. listTop 40
         // gives imageY 12 and a shift of 9, so the image moves to 21.
         if((imageY = this.listTop - 25 - 3) - 3 < 15) {
            int shift = 15 - imageY + 6;
            imageY += shift;
            originY += shift;
            listHeight += shift;
         }

         graphics.setColor(16250624);
         graphics.fillRoundRect(64 - (this.headerImage.getWidth() >> 1) - 2, imageY - 2, this.headerImage.getWidth() + 4, this.headerImage.getHeight() + 4, 3, 3);
         // Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres the image on x = 64.
         graphics.drawImage(this.headerImage, 64, imageY, 17);
      }

      if(this.mode != 0 && this.mode != 5) {
         if(this.mode == 1) {
            String text = this.game.labels[this.itemIds[0]];
            if(this.localLabels != null) {
               // Placeholders in the label are filled from the strings given through setLabels.
               text = GameEngine.fill(text, this.localLabels);
            }

            graphics.setClip(0, this.listTop, 128, listHeight);
            this.game.drawText(graphics, this.game.wrapText(text, 106), 64, originY, 17);
            // The OK prompt is shown only while cursorVisible is set.
            if(this.cursorVisible) {
               graphics.setClip(0, this.listTop, 128, 160);
               this.game.drawText(graphics, GameEngine.fill(this.game.labels[64], "OK"), 64, 157, 33);
            }
         } else if(this.mode != 2 && this.mode != 4) {
            if(this.mode == 6) {
               graphics.setColor(2898508);
               graphics.fillRect(0, 0, 128, 160);

               // Each character of label 94 heads one column, drawn at y = (34 - 8) >> 1 = 13.
               for(int index = 0; index < this.game.labels[94].length(); ++index) {
                  String letter = this.game.labels[94].substring(index, index + 1);
                  this.game.drawText(graphics, letter, this.columnX[index], this.rowY[0] - 8 >> 1, 3);
               }

               for(int row = 0; row < 6; ++row) {
                  this.game.drawText(graphics, Integer.toString(row + 1), this.columnX[0] - 10 >> 1, this.rowY[row], 3);

                  for(int col = 0; col < 5; ++col) {
                     graphics.setColor(3560314);
                     // checkerboard background
                     if((row & 1) == 0 && (col & 1) == 0 || (row & 1) == 1 && (col & 1) == 1) {
                        graphics.fillRect(this.columnX[col] - 10, this.rowY[row] - 8, 21, 17);
                     }

                     // Cell c shows buffer slots 2c and 2c+1, drawn with anchors 10 and 6, which
                     // as Graphics bits are VCENTER|RIGHT and VCENTER|LEFT, placing the pair on
                     // either side of the column centre.
                     char high = this.inputBuffers[row][col << 1];
                     char low = this.inputBuffers[row][(col << 1) + 1];
                     if(high == 48 && low == 48) {
                        this.game.drawText(graphics, ".", this.columnX[col], this.rowY[row], 10);
                        this.game.drawText(graphics, ".", this.columnX[col], this.rowY[row], 6);
                     } else {
                        this.game.drawText(graphics, new char[]{high}, this.columnX[col], this.rowY[row], 10);
                        this.game.drawText(graphics, new char[]{low}, this.columnX[col], this.rowY[row], 6);
                     }
                  }
               }

               if(this.variant == 1) {
                  // The extra label is centred halfway between the grid's last row and the screen
                  // bottom: (160 + 119 + 8) >> 1 = 143.
                  this.game.drawText(graphics, this.localLabels[0], 64, 160 + this.rowY[5] + 8 >> 1, 3);
               }
            } else if(this.mode == 7) {
               graphics.setClip(0, this.listTop, 128, listHeight);

               for(int index = this.scrollTop; index < this.scrollTop + this.visibleCount; ++index) {
                  Image icon;
                  if((icon = this.game.icons[index]) != null) {
                     // Icons are centred in 28-pixel rows, 14 pixels below each row's top.
                     int iconY = originY + this.itemHeight * index + 14;
                     graphics.drawImage(icon, 64, iconY, 3);
                     if(index != this.selected) {
                        int width = icon.getWidth();
                        int height = icon.getHeight();
                        int left = 64 - (width >> 1);
                        int iconTop = iconY - (height >> 1);
                        graphics.setColor(6530493);
                        // Unselected icons get two offset rectangles in a shade, giving a frame
                        // with cut corners.
                        graphics.drawRect(left + 1, iconTop, width - 2, height);
                        graphics.drawRect(left, iconTop + 1, width, height - 2);
                     }
                  }
               }

               graphics.setClip(0, 0, 128, 160);
               // The highlight frame for the selected icon is drawn after the clip reset, so it is
               // not cut off at the list edge.
               if(this.game.icons[this.selected] != null) {
                  int frameX = 64 - (this.game.icons[this.selected].getWidth() >> 1) - 1;
                  int frameY = originY + this.itemHeight * this.selected;
                  graphics.setColor(16250624);
                  graphics.drawRect(frameX - 1, frameY + 1, this.game.icons[this.selected].getWidth() + 3, this.game.icons[this.selected].getHeight() + 1);
                  graphics.drawRect(frameX, frameY, this.game.icons[this.selected].getWidth() + 1, this.game.icons[this.selected].getHeight() + 3);
               }
            }
         } else {
            // Each paint moves every shown score toward its target until all totals match, then
            // marks the tally complete and calls finish once; refresh clears completed for the
            // next run.
            if(this.mode == 2 && !this.completed) {
               int shownTotal = 0;
               int targetTotal = 0;

               for(int index = 0; index < this.itemIds.length; ++index) {
                  int target = this.game.targets[index];
                  // Entry 3 is copied at once and later drawn through toChars rather than as a
                  // plain number.
                  if(index == 3) {
                     this.game.scores[index] = target;
                  } else if(this.game.scores[index] < target) {
                     ++this.game.scores[index];

                     // count up by the largest power of ten that does not pass the target
                     for(int step = 100; step >= 1; step /= 10) {
                        if(this.game.scores[index] + step <= target) {
                           this.game.scores[index] += step;
                           break;
                        }
                     }
                  }

                  targetTotal += target;
                  shownTotal += this.game.scores[index];
               }

               if(targetTotal == shownTotal) {
                  this.completed = true;
                  this.game.finish();
               }
            }

            int[] values = null;
            if(this.mode == 4) {
               // The table mode shows high scores; the tally mode picks its values and title by
               // game.modeSelect.
               values = this.game.highScores;
            } else if(this.game.modeSelect == 0) {
               this.titleIndex = 51;
               values = this.game.scores;
            } else if(this.game.modeSelect == 1) {
               this.titleIndex = 52;
               values = this.game.totals;
            }

            for(int index = 0; index < this.itemIds.length; ++index) {
               graphics.setClip(0, this.listTop, 128, listHeight);
               int lineY = originY + this.itemHeight * index;
               if(this.mode == 2) {
                  this.game.drawText(graphics, this.game.labels[this.itemIds[index]], 16, lineY, 20);
               } else {
                  this.game.drawText(graphics, (new StringBuffer()).append(Integer.toString(index + 1)).append(". ").toString(), 16, lineY, 20);
                  char[] name = this.game.rowNames[index].toCharArray();
                  // The name window runs from after the rank prefix to before a six-digit score
                  // column, both measured in the current font.
                  int right = 112 - this.game.textWidth("000000");
                  int left = 16 + this.game.textWidth("00. ");
                  int nameWidth = this.game.measureFrom(name, 0);
                  graphics.setClip(left, this.listTop, right - left, listHeight);
                  // long names scroll sideways, pausing when the end is reached
                  if(this.flashing) {
                     // On each flash frame a row either counts down its pause, restarting at
                     // offset 0 when the pause ends, or slides its name one pixel further left.
                     if(this.scrollDelay[index] > 0) {
                        if(--this.scrollDelay[index] == 0) {
                           this.scrollOffset[index] = 0;
                        }
                     } else {
                        ++this.scrollOffset[index];
                     }
                  }

                  if(nameWidth > right - left) {
                     // Once the end of a name that is wider than its window has scrolled inside
                     // the right edge, a 5-frame pause starts before the name jumps back.
                     if(this.scrollDelay[index] == 0 && left - this.scrollOffset[index] + nameWidth < right) {
                        this.scrollDelay[index] = 5;
                     }

                     left -= this.scrollOffset[index];
                  }

                  this.game.drawText(graphics, name, left, lineY, 20);
                  graphics.setClip(0, this.listTop, 128, listHeight);
               }

               if(this.mode == 2 && index == 3) {
                  // In the tally, entry 3 is drawn through toChars rather than as a plain number.
                  this.game.drawText(graphics, this.game.toChars(values[index]), 112, lineY, 24);
               } else {
                  this.game.drawText(graphics, Integer.toString(values[index]), 112, lineY, 24);
               }
            }

            graphics.setClip(0, 0, 128, 160);
         }
      } else {
         int inputIndex = 0;
         // Header text for modes 0 and 5, placed above the list unless menuKind is 17.
         if(this.headerTextIndex != 0) {
            String header = this.game.labels[this.headerTextIndex];
            if(this.localLabels != null) {
               header = GameEngine.fill(header, this.localLabels);
            }

            if(this.menuKind == 17) {
               // In menuKind 17 the header is wrapped at 104 and shifted 3 pixels left when the
               // scrollbar is shown, then moved up one line per editOffset; the rows are pushed
               // below the header area.
               int indent = this.maxScroll > 0?3:0;
               graphics.setClip(0, this.listTop, 128, this.bottom - this.top);
               this.game.drawText(graphics, this.game.wrapText(header, 104), 64 - indent, this.listTop + (listHeight - (this.game.lineHeight << 1) + (this.itemCount - this.visibleCount) * this.itemHeight >> 1) - this.editOffset * this.game.lineHeight, 3);
               originY += this.bottom - this.top + 1;
            } else {
               this.game.drawText(graphics, this.game.wrapText(header, 106), 64, this.listTop, 33);
            }
         }

         graphics.setClip(0, this.listTop, 128, listHeight);
         if(this.mode == 5) {
            // count the input fields scrolled out above the list
            for(int index = 0; index < this.scrollTop; ++index) {
               if(this.mode == 5 && this.itemIds[index] == 0 || this.itemIds[index] == -1) {
                  ++inputIndex;
               }
            }
         }

         for(int index = this.scrollTop; index < this.scrollTop + this.visibleCount; ++index) {
            int lineY = originY + this.itemHeight * index;
            // menuKind 17 screens paint only two rows below the header and return early, skipping
            // the hint and final clip reset.
            if(this.menuKind == 17 && index == this.scrollTop + 2) {
               return;
            }

            if(this.mode == 5 && (this.itemIds[index] == 0 || this.itemIds[index] == -1)) {
               String text = "";
               graphics.setColor(7492632);
               graphics.fillRect(3, lineY, 122, this.itemHeight + 1);
               graphics.setClip(0, this.listTop, 128, listHeight);
               graphics.setColor(0);
               graphics.drawRect(2, lineY, 123, this.itemHeight);
               // Id 0 marks a 16-character field and id -1 a 64-character one.
               int capacity = this.itemIds[index] == 0?16:64;

               for(int pos = 0; pos < capacity; ++pos) {
                  if(this.inputBuffers[inputIndex][pos] != 0) {
                     text = (new StringBuffer()).append(text).append(this.inputBuffers[inputIndex][pos]).toString();
                  }
               }

               int textWidth = this.game.textWidth(text.trim());
               int advance = 0;
               int textX;
               // Text too wide for the box is right-aligned at x = 125 so its end stays visible;
               // otherwise it is centred.
               if(textWidth > 122) {
                  textX = 125 - textWidth;
               } else {
                  textX = 128 - textWidth >> 1;
               }

               graphics.setClip(4, lineY, 120, this.itemHeight);

               for(int pos = 0; pos < capacity; ++pos) {
                  // The character under the cursor is skipped while cursorVisible is set, which
                  // makes the cursor position blink on the edited field.
                  if(!this.cursorVisible || pos != this.charPos || inputIndex != this.editRow) {
                     this.game.drawText(graphics, new char[]{this.inputBuffers[inputIndex][pos]}, textX + advance, lineY, 20);
                  }

                  int glyph = this.game.glyphIndex(this.inputBuffers[inputIndex][pos]);
                  // Characters without a glyph advance by half the font width.
                  advance += glyph == -1?this.game.font.width >> 1:this.game.font.frameWidth[0][glyph];
               }

               graphics.setClip(0, 0, 128, 160);
               ++inputIndex;
            } else {
               String label;
               // menuKind 0 and 27 show their labels in upper case without option values; other
               // kinds append separator label 95 and the current option's label.
               if(this.menuKind != 0 && this.menuKind != 27) {
                  label = this.game.labels[this.itemIds[index]];
                  if(this.itemOptions[index] != null && this.itemOptions[index].length > 0) {
                     label = (new StringBuffer()).append(label).append(this.game.labels[95]).append(this.game.labels[this.itemOptions[index][this.valueIndex[index]]]).toString();
                  }
               } else {
                  label = this.game.labels[this.itemIds[index]].toUpperCase();
               }

               if(index == this.selected) {
                  int leftArrow;
                  int rightArrow;
                  int arrowShift;
                  // Items with options get arrow frames 4 and 12 and a shift cycling 0 to 3 with
                  // frameTick; plain items get the frames swapped and no shift.
                  if(this.itemOptions[index] != null && this.itemOptions[index].length > 0) {
                     leftArrow = 4;
                     rightArrow = 12;
                     arrowShift = this.game.frameTick % 4;
                  } else {
                     leftArrow = 12;
                     rightArrow = 4;
                     arrowShift = 0;
                  }

                  char[] chars = label.toCharArray();
                  int labelWidth = this.game.textWidth(label);
                  int arrowY = lineY + (this.game.measureText(chars) >> 1);
                  this.game.drawText(graphics, label, 64, lineY, 17);
                  if(this.menuKind == 6) {
                     // menuKind 6 brings both arrows 5 pixels closer in.
                     arrowShift -= 5;
                  }

                  // Arrows sit 10 pixels outside each end of the centred label, at the label's
                  // vertical middle.
                  this.game.arrows.paint(graphics, (128 - labelWidth >> 1) - 10 - arrowShift, arrowY, leftArrow, 0, 3);
                  this.game.arrows.paint(graphics, (128 + labelWidth >> 1) + 10 + arrowShift, arrowY, rightArrow, 0, 3);
               } else {
                  this.game.drawText(graphics, label, 64, lineY, 17);
               }
            }
         }

         graphics.setClip(0, 0, 128, 160);
         if(this.menuKind == 0) {
            // The hint for the selected item is the label following its own, placed one row below
            // the list but raised so it ends by y = 140.
            char[] hint = this.game.wrapText(this.game.labels[this.itemIds[this.selected] + 1], 106);
            int hintHeight = this.game.measureText(hint);
            int hintY = this.listTop + this.itemHeight * (this.itemCount + 1);
            int drawY = hintY + hintHeight < 140?hintY:140 - hintHeight;
            this.game.drawText(graphics, hint, 64, drawY, 17);
         }
      }

   }

   /**
    * Computes the shared geometry from mode, variant and header; it also resets selected and
    * scrollTop. With lineHeight 12 and 14 items, 127 pixels give 10 rows, top moves down by 3 to
    * 19, bottom becomes 139, maxScroll is 4 and the thumb is 120 / 5 = 24 pixels.
    */
   private void layout(int count) {
      this.selected = 0;
      this.scrollTop = 0;
      this.itemCount = count;
      this.itemHeight = this.mode == 7?28:this.game.lineHeight;
      this.top = 16;
      if(this.headerTextIndex != 0) {
         // For mode 5 variants 3 and 4 the header becomes scrollable content: its height in rows
         // replaces itemCount, and two lines are kept free below it.
         if(this.mode == 5 && (this.variant == 3 || this.variant == 4)) {
            count = this.game.measureText(this.game.wrapText(this.game.labels[this.headerTextIndex], 104));
            this.itemCount = count / this.itemHeight;
         } else {
            this.top += this.game.measureText(this.game.wrapText(this.game.labels[this.headerTextIndex], 106));
         }
      }

      this.bottom = 143;
      if(this.mode == 5 && (this.variant == 3 || this.variant == 4)) {
         this.bottom -= this.game.lineHeight << 1;
      }

      if(this.mode == 0) {
         // Variant 3 menus reserve the height of the tallest item hint so no hint overlaps the
         // list.
         if(this.variant == 3) {
            // leave room for the tallest item hint
            count = 0;

            for(int index = 0; index < this.itemIds.length; ++index) {
               int height;
               if((height = this.game.measureText(this.game.wrapText(this.game.labels[this.itemIds[index] + 1], 106))) > count) {
                  count = height;
               }
            }

            this.bottom -= count;
         }
      } else if(this.mode == 1) {
         String text = this.game.labels[this.itemIds[0]];
         if(this.localLabels != null) {
            text = GameEngine.fill(text, this.localLabels);
         }

         // A text page scrolls by lines, so its item count is the wrapped height in rows.
         this.itemCount = this.game.measureText(this.game.wrapText(text, 106)) / this.itemHeight;
      }

      this.visibleCount = (this.bottom - this.top) / this.itemHeight;
      this.maxScroll = Math.max(0, this.itemCount - this.visibleCount);
      // Half the leftover pixels go above the list so rows are centred; bottom then snaps to a
      // whole number of rows.
      this.top += (this.bottom - this.top) % this.itemHeight >> 1;
      this.bottom = this.top + this.visibleCount * this.itemHeight;
      this.thumbHeight = Math.max(1, (this.bottom - this.top) / (this.maxScroll + 1));
      // visibleCount is capped only after maxScroll and the thumb size are computed.
      this.visibleCount = Math.min(this.visibleCount, this.itemCount);
      if(this.mode == 5 && (this.variant == 3 || this.variant == 4)) {
         this.listHeight = this.bottom - this.top;
         this.listTop = this.top;
         this.listHeight += this.game.lineHeight << 1;
      } else {
         this.listHeight = this.visibleCount * this.itemHeight;
         // A short list is centred in the scroll area: 4 rows of 12 between 19 and 139 give
         // listTop 19 + (120 - 48) / 2 = 55.
         this.listTop = this.top + (this.bottom - this.top - this.listHeight >> 1);
      }
   }

   /**
    * Prepares the list for display by mode, then keeps the selection visible unless the game is
    * busy.
    */
   final void refresh() {
      switch(this.mode) {
      case 0:
         this.selected = 0;
         if(this.menuKind == 6) {
            this.actionCode = 6;
         }

         if(this.variant == 3) {
            this.layout(this.itemIds.length);
         }
         break;
      case 1:
         if(!this.game.busy) {
            this.layout(this.itemCount);
         }
         break;
      case 2:
         this.completed = false;
         this.game.openScreen(35);
         break;
      case 4:
         // Rows with an empty name are shown as "..." so they still take space in the table.
         this.game.refreshRows(true);

         for(int index = 0; index < 10; ++index) {
            if(this.game.rowNames[index].equals("")) {
               this.game.rowNames[index] = "...";
            }
         }
         break;
      case 5:
         this.selected = 0;
         this.editRow = 0;
         this.resetInput();
         if(this.variant == 3 || this.variant == 4) {
            int textHeight = this.game.measureText(this.game.wrapText(this.game.labels[114], 104));
            // Relayout uses the height of label 114 in rows as the count.
            this.layout(textHeight / this.game.lineHeight);
         }
         break;
      case 6:
         this.charPos = 0;
         if(this.variant == 0) {
            // The grid's action depends on variant and the game's return code.
            if(this.game.returnCode == 0) {
               this.actionCode = 3;
               this.actionArg = 4;
            } else {
               this.actionCode = 6;
               this.actionArg = 4;
            }
         } else if(this.variant == 1) {
            this.actionCode = 6;
            this.actionArg = 4;
         }
         break;
      case 7:
         this.itemCount = this.rawLabels[0].length;
         // The page title, local label and icon arrays are created only while game.pageTitles is
         // null; variants 1 and 2 also fill the titles from rawLabels[4].
         if(this.game.pageTitles == null) {
            this.game.pageTitles = new String[this.itemCount];
            this.localLabels = new String[this.itemCount];
            this.game.icons = new Image[this.itemCount];
            if(this.variant == 1 || this.variant == 2) {
               System.arraycopy(this.rawLabels[4], 0, this.game.pageTitles, 0, this.itemCount);
            }
         }

         // Clearing the header also reruns layout with the new itemCount.
         this.setHeaderTextIndex(0);
      }

      if(!this.game.busy) {
         this.clampScroll();
      }

   }

   /**
    * Moves the window at most one row per call, so it assumes the selection moved by one, except
    * for jumps to the first or last item. With 5 visible rows, scrollTop 0 and selected 4, 4 > 3
    * gives scrollTop 1, which keeps one row visible below the selection.
    */
   private void clampScroll() {
      if(this.visibleCount < this.itemCount) {
         if(this.selected == 0) {
            this.scrollTop = 0;
         } else if(this.selected == this.itemCount - 1) {
            this.scrollTop = this.selected - (this.visibleCount - 1);
         } else if(this.selected - this.scrollTop > this.visibleCount - 2) {
            ++this.scrollTop;
         } else if(this.scrollTop > this.selected - 1) {
            --this.scrollTop;
         }

      }
   }

   final void handleNavigation(int keys) {
      switch(this.mode) {
      case 0:
      case 7:
         // 257 joins bit 1 with bit 256, which handleKeypad maps to digit 2; 16386 joins bit 2
         // with bit 16384 (digit 8). 4104 and 1028 likewise pair bits 8 and 4 with digits 6 and 4.
         if((keys & 257) != 0) {
            --this.selected;
            if(this.selected < 0) {
               // Up from the first item wraps to the last, and down wraps to the first through the
               // modulo.
               this.selected = this.itemCount - 1;
            }

            this.clampScroll();
         } else if((keys & 16386) != 0) {
            ++this.selected;
            this.selected %= this.itemCount;
            this.clampScroll();
         } else if(((keys & 4104) != 0 || (keys & 1028) != 0) && this.mode == 0 && this.itemOptions[this.selected] != null) {
            // Item 2 toggles sound: it updates the shown value of menu 6, reopens the menu or
            // screen according to returnCode, and saves the settings.
            switch(this.itemIds[this.selected]) {
            case 2:
               this.game.soundOn = !this.game.soundOn;
               this.game.menus[6].valueIndex[0] = this.game.soundOn?1:0;
               if(this.game.returnCode == 1) {
                  this.game.openMenu(1, true);
               } else {
                  this.game.openScreen(2);
               }

               this.game.saveSettings();
            default:
               break;
            }
         }

         // menuKind 6 turns the selection into an action code: 6 for the first item, 3 otherwise.
         if(this.menuKind == 6) {
            if(this.selected == 0) {
               this.actionCode = 6;
               return;
            }

            this.actionCode = 3;
            return;
         }
         break;
      case 1:
      case 2:
      case 4:
         // Text and table modes scroll the window, clamped to 0..maxScroll, instead of moving a
         // selection.
         if((keys & 257) != 0) {
            --this.scrollTop;
            if(this.scrollTop < 0) {
               this.scrollTop = 0;
            }

            return;
         }

         if((keys & 16386) != 0) {
            ++this.scrollTop;
            if(this.scrollTop > this.maxScroll) {
               this.scrollTop = this.maxScroll;
            }
         }
      }

   }

   /**
    * Edits mode 5 fields (and the grid buffers) from key bits: 1 and 2 move between fields, 8
    * moves the cursor right, 4 deletes, and bits 64 to 32768 type digits 0 to 9 by multi-tap.
    */
   final void handleKeypad(int key) {
      int fieldCount;
      if((key & 1) != 0) {
         if(this.mode == 5 && this.menuKind == 17 && this.maxScroll > 0) {
            --this.editOffset;
            if(this.editOffset < 0) {
               ++this.editOffset;
            }

            return;
         }

         --this.editRow;
         if(this.editRow < 0) {
            // Up from the first field selects a trailing non-field item with options, leaving
            // editRow -1; up from there becomes -2 and wraps to the last field.
            if(this.editRow == -1 && this.itemOptions[this.itemIds.length - 1] != null && this.itemIds[this.itemIds.length - 1] != 0 && this.itemIds[this.itemIds.length - 1] != -1) {
               this.selected = this.itemIds.length - 1;
               this.clampScroll();
               return;
            }

            this.editRow = this.inputBuffers.length - 1;
         }

         // move the selection onto the item holding the current input field
         for(this.selected = fieldCount = 0; fieldCount < this.editRow; ++this.selected) {
            if(this.itemIds[this.selected] == 0 || this.itemIds[this.selected] == -1) {
               ++fieldCount;
            }
         }

         for(; this.selected >= this.itemIds.length || this.itemIds[this.selected] == 0 || this.itemIds[this.selected] == -1; --this.selected) {
            ;
         }

         this.clampScroll();
         this.resetInput();
         return;
      }

      if((key & 2) != 0) {
         if(this.mode == 5 && this.menuKind == 17 && this.maxScroll > 0) {
            ++this.editOffset;
            // editOffset stays between 0 and itemCount - visibleCount.
            if(this.editOffset == this.itemCount - this.visibleCount + 1) {
               --this.editOffset;
            }

            return;
         }

         ++this.editRow;
         if(this.editRow <= this.inputBuffers.length - 1) {
            this.selected = 0;

            for(fieldCount = 0; fieldCount < this.editRow; ++this.selected) {
               if(this.itemIds[this.selected] == 0 || this.itemIds[this.selected] == -1) {
                  ++fieldCount;
               }
            }

            for(; this.selected >= this.itemIds.length || this.itemIds[this.selected] == 0 || this.itemIds[this.selected] == -1; --this.selected) {
               ;
            }
         } else if(this.itemOptions[this.itemIds.length - 1] != null && this.itemIds[this.itemIds.length - 1] != 0 && this.itemIds[this.itemIds.length - 1] != -1) {
            this.editRow = -1;
            this.selected = this.itemIds.length - 1;
         } else {
            this.editRow = 0;
            this.selected = 0;
         }

         this.clampScroll();
         this.resetInput();
         return;
      }

      // While the options item is selected, no field is being edited, so typing keys do nothing.
      if(this.editRow == -1) {
         return;
      }

      if((key & 8) != 0) {
         // The cursor moves right only over a filled slot, so it can never pass the end of the
         // text.
         if(this.inputBuffers[this.editRow][this.charPos] != 0) {
            this.advanceCursor();
         }

         return;
      }

      if((key & 4) != 0) {
         // Backspace on an empty slot steps back first, then clears the slot and drops any pending
         // character.
         if(this.inputBuffers[this.editRow][this.charPos] == 0) {
            --this.charPos;
            if(this.charPos < 0) {
               this.charPos = 0;
            }
         }

         this.inputBuffers[this.editRow][this.charPos] = 0;
         this.charCycle = 0;
         this.lastKey = -1;
         return;
      }

      // map the key bit to its digit
      int digit = -1;
      // The fallthrough adds one per case below the matched one: 64 leaves -1, 128 gives 0 and
      // 32768 gives 8; the increment below then turns these into digits 0 to 9.
      switch(key) {
      case 64:
         break;
      case 32768:
         ++digit;
      case 16384:
         ++digit;
      case 8192:
         ++digit;
      case 4096:
         ++digit;
      case 2048:
         ++digit;
      case 1024:
         ++digit;
      case 512:
         ++digit;
      case 256:
         ++digit;
      case 128:
         ++digit;
         break;
      default:
         return;
      }

      // the '0' key or a different key commits the pending character
      if((++digit == 0 || key != this.lastKey) && this.lastKey != -1) {
         this.advanceCursor();
      }

      this.commitDeadline = GameEngine.clock + 2000L;
      ++this.charCycle;
      this.charCycle %= multiTapChars[digit].length;
      // menuKind 17 fields take only the digit itself and advance immediately.
      if(digit >= 0 && this.mode == 5 && this.menuKind == 17) {
         if(this.charPos != 10) {
            this.inputBuffers[this.editRow][this.charPos] = multiTapChars[digit][0];
            this.advanceCursor();
         }

         return;
      }

      // Key 1 cycles starting from '1': its first press has charCycle 1, giving index 0; other
      // keys start at entry 1, e.g. key 2 gives A, B, C, then 2.
      if(digit == 1) {
         int choice = (this.charCycle - 1 + multiTapChars[digit].length) % multiTapChars[digit].length;
         this.inputBuffers[this.editRow][this.charPos] = multiTapChars[digit][choice];
      } else {
         this.inputBuffers[this.editRow][this.charPos] = multiTapChars[digit][this.charCycle];
      }

      // Remembering the key lets a repeat press cycle the same slot, e.g. 2, 2, 3 gives B and then
      // D in the next slot.
      this.lastKey = key;
   }

   /**
    * Moves the cursor one slot right, capped at the field's last slot: 15 for a 16-char field, 63
    * for a 64-char one, 9 in menuKind 17. It also ends any pending multi-tap cycle.
    */
   private void advanceCursor() {
      ++this.charPos;
      int itemIndex = -1;

      // find the item that holds the current input field
      for(int index = 0; index < this.itemIds.length; ++index) {
         if(this.itemIds[index] == 0 || this.itemIds[index] == -1) {
            ++itemIndex;
            if(itemIndex == this.editRow) {
               itemIndex = index;
               break;
            }
         }
      }

      int lastPos = this.itemIds[itemIndex] == 0?15:63;
      if(this.menuKind == 17) {
         lastPos = 9;
      }

      if(this.charPos > lastPos) {
         this.charPos = lastPos;
      }

      this.charCycle = 0;
      this.lastKey = -1;
   }

   private void resetInput() {
      if(this.editRow == -1) {
         return;
      }

      // The cursor starts just after the last filled slot: "AB" in a 16-char buffer scans back
      // from 15 and stops at 2.
      this.charPos = this.inputBuffers[this.editRow].length - 1;

      while(this.charPos > 0 && this.inputBuffers[this.editRow][this.charPos - 1] == 0) {
         --this.charPos;
      }

      this.charCycle = 0;
      // The cursor starts hidden and first appears after 300 ms; the commit timer also restarts.
      this.cursorVisible = false;
      this.blinkDeadline = GameEngine.clock + 300L;
      this.lastKey = -1;
      this.commitDeadline = GameEngine.clock + 2000L;
   }

   /**
    * Setting the header reruns layout, which also resets selected and scrollTop.
    */
   final void setHeader(Image image) {
      this.headerImage = image;
      this.layout(this.itemCount);
   }

   final void setHeaderTextIndex(int index) {
      this.headerTextIndex = index;
      this.layout(this.itemCount);
   }

   final void setLabel(String label) {
      this.setLabels(new String[]{label});
   }

   final void setLabels(String[] labels) {
      // The array is copied, so later changes to the caller's array do not change the shown text.
      this.localLabels = new String[labels.length];
      System.arraycopy(labels, 0, this.localLabels, 0, labels.length);
   }
}
