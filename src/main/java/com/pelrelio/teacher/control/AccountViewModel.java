package com.pelrelio.teacher.control;

import androidx.lifecycle.ViewModel;

/**
 * View model shared by the register and login screens; they hold no state in it yet.
 */
public class AccountViewModel extends ViewModel {
}
