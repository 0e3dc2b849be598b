package com.dalnevo.readtome.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.dalnevo.readtome.database.entities.ModulePageQuestions;
import com.dalnevo.readtome.database.entities.ModulePageUserResponse;

import java.util.List;

/**
 * Access for the workbook tables module_page_questions and module_page_user_response.
 */
@Dao
public interface ModulePageDAO {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    long[] insertQuestion(ModulePageQuestions... question);

    @Insert(onConflict = OnConflictStrategy.ABORT)
    long[] insertResponse(ModulePageUserResponse... response);

    @Query("SELECT * FROM module_page_questions where BOOK_NAME = :bookName and PAGE_NUMBER = :pageNo")
    List<ModulePageQuestions> getModulePageQuestion(String bookName, int pageNo);

    /**
     * The latest response to the question with PAGE_TEST_ID type, at most one element.
     */
    @Query("SELECT * FROM module_page_user_response where PAGE_TEST_ID = :type order by ENTRY_TIME desc limit 1")
    List<ModulePageUserResponse> getLastModulePageUserResponse(int type);
}
